// Stand-in for Glide's shrunk builder class (com.bumptech.glide.f_2): only the "decode format"
// option that GlideConfiguration sets. DecodeFormat comes from the real Glide 3.7.0 jar.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
