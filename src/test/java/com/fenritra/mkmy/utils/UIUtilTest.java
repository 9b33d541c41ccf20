/*
 * Checks that UIUtil's matrix text survives a round trip, and that the upload form with
 * semicolon-separated rows is read into the same nine row-major floats that Matrix.setValues
 * takes.
 */
package com.fenritra.mkmy.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIUtilTest {

    @Test
    public void storedMatrixTextRoundTrips() {
        float[] values = {0.5f, -0.25f, 120.0f, 0.25f, 0.5f, -33.5f, 0.0f, 0.0f, 1.0f};
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        String text = UIUtil.matrixToString(matrix);
        // Rows are written as bracketed groups of three in row-major order, so the translation
        // 120.0 ends the first row.
        assertEquals("[[0.5, -0.25, 120.0][0.25, 0.5, -33.5][0.0, 0.0, 1.0]]", text);
        assertArrayEquals(values, UIUtil.stringToFloat(text), 0f);
    }

    @Test
    public void uploadMatrixTextIsRead() {
        assertArrayEquals(new float[]{1.0f, 0.0f, 12.5f, 0.0f, 2.0f, -3.0f, 0.0f, 0.0f, 1.0f},
                UIUtil.stringToFloat("1.0 0.0 12.5; 0.0 2.0 -3.0; 0.0 0.0 1.0"), 0f);
    }
}
