package com.fenritra.mkmy.model;

import java.io.Serializable;

/**
 * One side of a mug. No member is read anywhere: it only travels as JSON in the mug_left and
 * mug_right columns of ScWork.
 */
public class MugModel implements Serializable {
}
