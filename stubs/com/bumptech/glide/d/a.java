// Stand-in for Glide's shrunk GlideModule-style hook (com.bumptech.glide.d.a): only the member
// that GlideConfiguration implements. Nothing registers such a module in this build.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
