package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    private DecodeFormat decodeFormat;

    @Test
    public void prefersArgb8888OnTheBuilderItIsHanded() {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat = format;
                return this;
            }
        };

        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat);
    }
}
