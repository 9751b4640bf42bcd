package co.garlador.garlador;

enum ChromaFormat {
    /** 4:2:0 planar YUV with 1/2 height, 1/2 width U/V planes and 8 bits/component. */
    J420(0, "j420"),
    /** 4:2:2 planar YUV with same height and 1/2 width U/V planes and 8 bits/component. */
    J422(1, "j422"),
    /** 4:4:4 planar YUV with same height, width, and U/V planes and 8 bits/component. */
    I444(2, "i444");

    // Value passed to native code
    final int nativeValue;

    /**
     * Field shadows Enum.name() only as a field; name() still returns J420 etc.
     */
    final String name;

    ChromaFormat(int nativeValue, String name) {
        this.nativeValue = nativeValue;
        this.name = name;
    }
}
