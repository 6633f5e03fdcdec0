/*
 * Turns a filter description from the JavaScript side into grading parameters, and builds the GLSL
 * ES fragment shaders that apply those parameters to camera frames. Both shader builders put their
 * own sampleSource function ahead of one shared grading core, so the same gradeFilm code can read
 * camera or composite textures in one shader and YUV planes in the other.
 * FilterParams.fromJSObject reads each field, sets defaults and bounds some of them. The
 * constructor then derives the normalized and column-major forms used for uniform upload. CPU
 * lookup tables are built on the first getter call and kept in the instance after that.
 */
package com.ralnevio.pro;

import com.getcapacitor.JSObject;

import org.json.JSONArray;

/**
 * GLSL canvas texturing (film LUT / look).
 */
final class FilmShaderLibrary {

    /**
     * Shared grading body. It calls sampleSource without declaring it, so it compiles only after a
     * builder has put that function in front of it. gradeFilm picks a branch by uColorMode above
     * 0.5. The color branch applies the matrix plus offset, then optional vibrance, then a
     * per-channel lookup in row 0.5 of uLutTex (red reads .r, green .g, blue .b), then shadow and
     * highlight tints, halation, vignette and grain. The monochrome branch weights RGB by
     * uWeights, then applies exposure, levels, gamma, contrast, the optional curve, the output
     * range, vignette and grain.
     */
    private static final String FILM_GRADE_CORE_GLSL = "" +
      "uniform sampler2D uLutTex;\n" +
      "uniform vec3 uWeights;\n" +
      "uniform float uExposureGain;\n" +
      "uniform float uBlackPoint;\n" +
      "uniform float uWhitePoint;\n" +
      "uniform float uMidTone;\n" +
      "uniform float uContrast;\n" +
      "uniform float uOutputBlack;\n" +
      "uniform float uOutputWhite;\n" +
      "uniform float uUseCurve;\n" +
      "uniform float uVignette;\n" +
      "uniform float uGrain;\n" +
      "uniform float uGrainSize;\n" +
      "uniform float uTime;\n" +
      "uniform vec2 uTexelStep;\n" +
      "uniform float uColorMode;\n" +
      "uniform mat3 uColorMatrix;\n" +
      "uniform vec3 uColorOffset;\n" +
      "uniform float uVibrance;\n" +
      "uniform vec3 uShadowRgb;\n" +
      "uniform vec3 uHighlightRgb;\n" +
      "uniform float uHalation;\n" +
      "uniform float uChromaGrain;\n" +
      "\n" +
      "float hash12(vec2 p) {\n" +
      "  vec3 p3 = fract(vec3(p.xyx) * vec3(0.1031, 0.1030, 0.0973));\n" +
      "  p3 += dot(p3, p3.yzx + 33.33);\n" +
      "  return fract((p3.x + p3.y) * p3.z);\n" +
      "}\n" +
      "\n" +
      "vec3 gradeFilm(vec2 texUv, vec2 screenUv) {\n" +
      "  vec3 finalRgb;\n" +
      "  if (uColorMode > 0.5) {\n" +
      "    vec3 c = sampleSource(texUv);\n" +
      "    vec3 graded = uColorMatrix * c + uColorOffset;\n" +
      // Vibrance (selective saturation boost)
      "    if (abs(uVibrance) > 0.005) {\n" +
      "      vec3 clamped = clamp(graded, 0.0, 1.0);\n" +
      "      float maxC = max(clamped.r, max(clamped.g, clamped.b));\n" +
      "      float minC = min(clamped.r, min(clamped.g, clamped.b));\n" +
      "      float sat = maxC - minC;\n" +
      "      float skinProtect = (clamped.r > clamped.g && clamped.g > clamped.b) ? 0.65 : 1.0;\n" +
      "      float boost = 1.0 + uVibrance * (1.0 - sat) * skinProtect;\n" +
      "      float lum = dot(graded, vec3(0.2126, 0.7152, 0.0722));\n" +
      "      graded = vec3(lum) + (graded - vec3(lum)) * boost;\n" +
      "    }\n" +
      "    graded = clamp(graded, 0.0, 1.0);\n" +
      "    float rOut = texture2D(uLutTex, vec2(graded.r, 0.5)).r;\n" +
      "    float gOut = texture2D(uLutTex, vec2(graded.g, 0.5)).g;\n" +
      "    float bOut = texture2D(uLutTex, vec2(graded.b, 0.5)).b;\n" +
      "    finalRgb = vec3(rOut, gOut, bOut);\n" +
      "\n" +
      // Shadow/Highlight gels
      "    float lumOut = dot(finalRgb, vec3(0.2126, 0.7152, 0.0722));\n" +
      "    float sw = (1.0 - lumOut) * (1.0 - lumOut);\n" +
      "    float hw = lumOut * lumOut;\n" +
      "    finalRgb = clamp(finalRgb + uShadowRgb * sw + uHighlightRgb * hw, 0.0, 1.0);\n" +
      "\n" +
      // Halation (8-tap highlight bloom)
      "    if (uHalation > 0.005) {\n" +
      "      vec2 stepH = uTexelStep * (5.0 + uHalation * 9.0);\n" +
      "      float bloom = 0.0;\n" +
      "      vec3 t0 = sampleSource(texUv + vec2(stepH.x, 0.0));\n" +
      "      vec3 t1 = sampleSource(texUv - vec2(stepH.x, 0.0));\n" +
      "      vec3 t2 = sampleSource(texUv + vec2(0.0, stepH.y));\n" +
      "      vec3 t3 = sampleSource(texUv - vec2(0.0, stepH.y));\n" +
      "      vec3 t4 = sampleSource(texUv + vec2(stepH.x, stepH.y) * 0.7);\n" +
      "      vec3 t5 = sampleSource(texUv + vec2(-stepH.x, stepH.y) * 0.7);\n" +
      "      vec3 t6 = sampleSource(texUv + vec2(stepH.x, -stepH.y) * 0.7);\n" +
      "      vec3 t7 = sampleSource(texUv + vec2(-stepH.x, -stepH.y) * 0.7);\n" +
      "      bloom += max(0.0, dot(t0, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t1, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t2, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t3, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t4, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t5, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t6, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom += max(0.0, dot(t7, vec3(0.2126, 0.7152, 0.0722)) - 0.76);\n" +
      "      bloom = clamp((bloom / (8.0 * 0.24)) * uHalation, 0.0, 1.0);\n" +
      "      vec3 glow = vec3(bloom * 0.95, bloom * 0.28, bloom * 0.06);\n" +
      "      finalRgb = 1.0 - (1.0 - finalRgb) * (1.0 - glow);\n" +
      "    }\n" +
      "\n" +
      // Vignette
      "    if (uVignette > 0.005) {\n" +
      "      vec2 d = screenUv - 0.5;\n" +
      "      float rNorm = length(d) * 1.41421356;\n" +
      "      if (rNorm > 0.44) {\n" +
      "        float t = clamp((rNorm - 0.44) / 0.56, 0.0, 1.0);\n" +
      "        float smoothT = t * t * (3.0 - 2.0 * t);\n" +
      "        finalRgb *= (1.0 - uVignette * 0.88 * smoothT);\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      // Grain + Chroma grain
      "    if (uGrain > 0.005) {\n" +
      "      vec2 grainCoord = floor(screenUv * (512.0 / max(0.5, uGrainSize)));\n" +
      "      float seed = hash12(grainCoord + vec2(uTime * 17.0, uTime * 31.0));\n" +
      "      float seed2 = hash12(grainCoord + vec2(uTime * 43.0 + 19.3, uTime * 11.0 + 7.1));\n" +
      "      float lumaTri = seed + seed2 - 1.0;\n" +
      "      float lumG = dot(finalRgb, vec3(0.2126, 0.7152, 0.0722));\n" +
      "      float midWeight = 0.35 + 0.65 * (4.0 * lumG * (1.0 - lumG));\n" +
      "      float amp = uGrain * (56.0 / 255.0) * midWeight;\n" +
      "      vec3 cNoise = vec3(seed - 0.5, -(seed + seed2 - 1.0) * 0.5, seed2 - 0.5) * 2.0;\n" +
      "      float lumaMix = 1.0 - uChromaGrain * 0.45;\n" +
      "      finalRgb = clamp(finalRgb + vec3(lumaTri * amp * lumaMix) + cNoise * (amp * uChromaGrain * 0.55), 0.0, 1.0);\n" +
      "    }\n" +
      "  } else {\n" +
      "    vec3 srcC = sampleSource(texUv);\n" +
      "    float gray = dot(srcC, uWeights);\n" +
      "    float exposed = clamp(gray * uExposureGain, 0.0, 1.0);\n" +
      "    float span = max(1.0 / 255.0, uWhitePoint - uBlackPoint);\n" +
      "    float val = clamp((exposed - uBlackPoint) / span, 0.0, 1.0);\n" +
      "    if (uMidTone != 1.0 && val > 0.0) {\n" +
      "      val = pow(val, 1.0 / uMidTone);\n" +
      "    }\n" +
      "    val = clamp((val - 0.5) * uContrast + 0.5, 0.0, 1.0);\n" +
      "    if (uUseCurve > 0.5) {\n" +
      "      val = texture2D(uLutTex, vec2(val, 0.5)).r;\n" +
      "    }\n" +
      "    float outVal = clamp(val * (uOutputWhite - uOutputBlack) + uOutputBlack, 0.0, 1.0);\n" +
      "\n" +
      "    if (uVignette > 0.005) {\n" +
      "      vec2 d = screenUv - 0.5;\n" +
      "      float rNorm = length(d) * 1.41421356;\n" +
      "      if (rNorm > 0.44) {\n" +
      "        float t = clamp((rNorm - 0.44) / 0.56, 0.0, 1.0);\n" +
      "        float smoothT = t * t * (3.0 - 2.0 * t);\n" +
      "        outVal *= (1.0 - uVignette * 0.88 * smoothT);\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    if (uGrain > 0.005) {\n" +
      "      vec2 grainCoord = floor(screenUv * (512.0 / max(0.5, uGrainSize)));\n" +
      "      float seed = hash12(grainCoord + vec2(uTime * 17.0, uTime * 31.0));\n" +
      "      float seed2 = hash12(grainCoord + vec2(uTime * 43.0 + 19.3, uTime * 11.0 + 7.1));\n" +
      "      float tri = seed + seed2 - 1.0;\n" +
      "      float midWeight = 0.35 + 0.65 * (4.0 * outVal * (1.0 - outVal));\n" +
      "      outVal = clamp(outVal + tri * uGrain * (56.0 / 255.0) * midWeight, 0.0, 1.0);\n" +
      "    }\n" +
      "\n" +
      "    finalRgb = vec3(outVal);\n" +
      "  }\n" +
      "  return finalRgb;\n" +
      "}\n";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private FilmShaderLibrary() {
    }

    /**
     * Grading settings that do not change once built. The only mutable state is the CPU lookup
     * tables, which are filled lazily by ensureCpuLuts.
     */
    static final class FilterParams {
        /**
         * Monochrome channel weights chosen by colorFilter. Every preset sums to 1 (neutral is
         * 0.2126 + 0.7152 + 0.0722), so a neutral gray keeps its level. The viewfinder also uses
         * these weights to compute peaking luminance.
         */
        final float wr;
        final float wg;
        final float wb;
        /**
         * Multiplies the weighted gray before levels are applied. The shader clamps the product to
         * 0..1, and the CPU table only caps it at 1.
         */
        final float exposureGain;
        /**
         * Normalized by dividing by 255 in the constructor, so a raw 16 becomes about 0.0627.
         */
        final float blackPoint;
        final float whitePoint;
        /**
         * Used as a gamma with exponent 1/midTone, so values above 1 lift the midtones. For
         * example, val 0.25 with midTone 2 gives 0.5. The step is skipped when val is 0 or midTone
         * is exactly 1.
         */
        final float midTone;
        /**
         * Scales around a 0.5 pivot. For example, 0.7 with contrast 1.5 gives 0.8, and the result
         * is clamped to 0..1.
         */
        final float contrast;
        /**
         * Together with outputWhite, sets the final range as val * (white - black) + black. With
         * black 0.1 and white 0.9, a val of 0.5 stays 0.5.
         */
        final float outputBlack;
        final float outputWhite;
        /**
         * In 0..1. The shader amplitude is grain * 56/255 times a midtone weight that runs from
         * 0.35 at pure black or white to 1 at luminance 0.5. The triangular noise lies in -1..1,
         * so at full grain a mid-gray pixel moves by at most about 0.22.
         */
        final float grain;
        /**
         * In 0..1. Radius is scaled by sqrt(2), so a corner measures 1.0, and darkening starts at
         * 0.44 with a smoothstep. At a corner with vignette 1 the factor is 1 - 0.88 = 0.12.
         */
        final float vignette;
        /**
         * True exactly when curve256 was parsed, so the shader only samples uLutTex for the
         * monochrome curve when a curve exists.
         */
        final boolean useCurve;
        /**
         * The curve as 256 rounded 0..255 levels stored in bytes. curve256Float keeps the
         * unrounded 0..1 values that the CPU table interpolates from.
         */
        final byte[] curve256;
        private final float[] curve256Float;
        // CPU-side raw values (0–255) for CPU LUT preparation
        private final double blackPoint255;
        /**
         * The raw 0..255 values are kept so ensureCpuLuts can work in doubles rather than in the
         * normalized floats.
         */
        private final double whitePoint255;
        private final double outputBlack255;
        private final double outputWhite255;
        /**
         * Null until ensureCpuLuts runs. After that it holds 4096 monochrome outputs on a 0..255
         * scale, not 0..1.
         */
        private float[] cpuLut;
        /**
         * The per-channel tables remain null in monochrome mode, even after ensureCpuLuts has run.
         */
        private float[] cpuLutR;
        private float[] cpuLutG;
        private float[] cpuLutB;
        // Color mode
        final boolean colorMode;
        /**
         * Twelve values: a 3x3 matrix in row-major order (entries 0..2 produce output red),
         * followed by the red, green and blue offsets. Null in monochrome mode.
         */
        final float[] colorMatrix12;
        /**
         * Interleaved RGB bytes, one triplet per input level at index i*3+c. rgbLutArrFloat is
         * planar instead, with red at 0..255, green at 256..511 and blue at 512..767.
         */
        final byte[] rgbLut768;
        private final float[] rgbLutArrFloat;
        // Color processing params (populated only when colorMode=true)
        final float vibrance;
        /**
         * Not bounded when parsed. The shader adds it with weight (1 - lum)^2, and adds the
         * highlight tint with weight lum^2. At luminance 0.25 those weights are 0.5625 and 0.0625.
         */
        final float shadowR, shadowG, shadowB;
        final float highlightR, highlightG, highlightB;
        /**
         * Sets both the tap distance, 5 + 9 * halation texels (14 at full strength), and the bloom
         * gain. Each of the 8 taps adds its luminance above 0.76, at most 0.24. The sum is divided
         * by 8 * 0.24, so eight white taps give a bloom equal to halation, which is screen-blended
         * as a red-heavy glow.
         */
        final float halation;
        /**
         * Shifts grain between luminance and color noise: the luminance part is scaled by 1 -
         * 0.45c and the color part by 0.55c. At the default 0.35 these are 0.8425 and 0.1925.
         */
        final float chromaGrain;
        // Grain size multiplier (0.5-5.0, default 1.0)
        final float grainSize;
        // Pre-transposed column-major colorMatrix + colorOffset for GL uniforms
        final float[] colorMatrixColMajor; // 9 floats
        /**
         * Offsets taken from entries 9..11 of the color matrix. They are zero when there is no
         * matrix.
         */
        final float colorOffR, colorOffG, colorOffB;

        /**
         * Reached only through fromJSObject. Arrays are stored by reference, and the shader forms
         * of the levels are derived here.
         */
        private FilterParams(
          float wr,
          float wg,
          float wb,
          float exposureGain,
          double blackPoint255,
          double whitePoint255,
          float midTone,
          float contrast,
          double outputBlack255,
          double outputWhite255,
          float grain,
          float vignette,
          boolean useCurve,
          byte[] curve256,
          float[] curve256Float,
          boolean colorMode,
          float[] colorMatrix12,
          byte[] rgbLut768,
          float[] rgbLutArrFloat,
          float vibrance,
          float shadowR,
          float shadowG,
          float shadowB,
          float highlightR,
          float highlightG,
          float highlightB,
          float halation,
          float chromaGrain,
          float grainSize
        ) {
            this.wr = wr;
            this.wg = wg;
            this.wb = wb;
            this.exposureGain = exposureGain;
            this.blackPoint255 = blackPoint255;
            this.whitePoint255 = whitePoint255;
            this.outputBlack255 = outputBlack255;
            this.outputWhite255 = outputWhite255;
            // Normalized copies for shader uniforms. For example, a raw black point of 64 becomes
            // about 0.251.
            this.blackPoint = (float) (blackPoint255 / 255.0);
            this.whitePoint = (float) (whitePoint255 / 255.0);
            this.midTone = midTone;
            this.contrast = contrast;
            this.outputBlack = (float) (outputBlack255 / 255.0);
            this.outputWhite = (float) (outputWhite255 / 255.0);
            this.grain = grain;
            this.vignette = vignette;
            this.useCurve = useCurve;
            this.curve256 = curve256;
            this.curve256Float = curve256Float;
            this.colorMode = colorMode;
            this.colorMatrix12 = colorMatrix12;
            this.rgbLut768 = rgbLut768;
            this.rgbLutArrFloat = rgbLutArrFloat;
            this.vibrance = vibrance;
            this.shadowR = shadowR;
            this.shadowG = shadowG;
            this.shadowB = shadowB;
            this.highlightR = highlightR;
            this.highlightG = highlightG;
            this.highlightB = highlightB;
            this.halation = halation;
            this.chromaGrain = chromaGrain;
            this.grainSize = grainSize;
            // Pre-compute column-major colorMatrix for GL uniform upload
            if (colorMatrix12 != null && colorMatrix12.length >= 12) {
                // A GL mat3 is read column by column, so the row-major entry at r*3+c moves to
                // c*3+r. For example, colorMatrix12[1] (row 0, column 1) lands at index 3.
                this.colorMatrixColMajor = new float[] {
                  colorMatrix12[0], colorMatrix12[3], colorMatrix12[6],
                  colorMatrix12[1], colorMatrix12[4], colorMatrix12[7],
                  colorMatrix12[2], colorMatrix12[5], colorMatrix12[8]
                };
                this.colorOffR = colorMatrix12[9];
                this.colorOffG = colorMatrix12[10];
                this.colorOffB = colorMatrix12[11];
            } else {
                this.colorMatrixColMajor = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
                this.colorOffR = 0;
                this.colorOffG = 0;
                this.colorOffB = 0;
            }
        }

        /**
         * Returns null for null input. Missing keys take their defaults, and an unknown
         * colorFilter keeps the neutral weights. Exposure, levels, midTone and contrast are passed
         * through without bounds, while grain, vignette and the color-only fields go through
         * Camera2Utils.clamp.
         */
        static FilterParams fromJSObject(JSObject filter) {
            if (filter == null) return null;

            // Preset names are compared exactly, so differing case falls back to neutral.
            String colorFilter = filter.optString("colorFilter", "neutral");
            float wr = 0.2126f;
            float wg = 0.7152f;
            float wb = 0.0722f;
            if ("yellow".equals(colorFilter)) {
                wr = 0.34f;
                wg = 0.58f;
                wb = 0.08f;
            } else if ("orange".equals(colorFilter)) {
                wr = 0.48f;
                wg = 0.44f;
                wb = 0.08f;
            } else if ("red".equals(colorFilter)) {
                wr = 0.68f;
                wg = 0.27f;
                wb = 0.05f;
            } else if ("green".equals(colorFilter)) {
                wr = 0.15f;
                wg = 0.70f;
                wb = 0.15f;
            } else if ("blue".equals(colorFilter)) {
                wr = 0.08f;
                wg = 0.28f;
                wb = 0.64f;
            }

            float exposureGain = (float) filter.optDouble("exposureGain", 1.0);
            double blackPoint255 = filter.optDouble("blackPoint", 0.0);
            double whitePoint255 = filter.optDouble("whitePoint", 255.0);
            float midTone = (float) filter.optDouble("midTone", 1.0);
            float contrast = (float) filter.optDouble("contrast", 1.0);
            double outputBlack255 = filter.optDouble("outputBlack", 0.0);
            double outputWhite255 = filter.optDouble("outputWhite", 255.0);
            // Bounded to 0..1 by Camera2Utils.clamp, matching the 0.005 thresholds the shader uses
            // to skip these effects.
            float grain = (float) Camera2Utils.clamp(filter.optDouble("grain", 0.0), 0.0, 1.0);
            float vignette = (float) Camera2Utils.clamp(filter.optDouble("vignette", 0.0), 0.0, 1.0);

            byte[] curve256 = null;
            float[] curve256Float = null;
            // A curve is accepted only with exactly 256 entries. A non-numeric entry falls back to
            // the identity value i/255. If an exception occurs, both arrays are reset, so useCurve
            // ends up false.
            try {
                JSONArray curveLutArray = filter.optJSONArray("curveLut");
                if (curveLutArray != null && curveLutArray.length() == 256) {
                    curve256 = new byte[256];
                    curve256Float = new float[256];
                    for (int i = 0; i < 256; i++) {
                        double value = Camera2Utils.clamp(curveLutArray.optDouble(i, i / 255.0), 0.0, 1.0);
                        curve256Float[i] = (float) value;
                        // Rounds to the nearest level, so 0.5 becomes 127.5 and then 128. Levels
                        // from 128 to 255 are stored as negative Java bytes with the same bit
                        // pattern; for example 1.0 becomes 255, stored as -1.
                        curve256[i] = (byte) (Math.round(value * 255.0) & 0xFF);
                    }
                }
            } catch (Exception ignored) {
                curve256 = null;
                curve256Float = null;
            }

            // Color mode only when the value is exactly "color". Anything else, including the
            // missing default "bw", gives monochrome.
            boolean colorMode = "color".equals(filter.optString("colorMode", "bw"));
            float[] colorMatrix12 = null;
            byte[] rgbLut768 = null;
            float[] rgbLutArrFloat = null;
            float vibrance = 0f;
            float shadowR = 0f, shadowG = 0f, shadowB = 0f;
            float highlightR = 0f, highlightG = 0f, highlightB = 0f;
            float halation = 0f;
            // These defaults stay in place in monochrome mode, where the shader's monochrome
            // branch never reads chroma grain.
            float chromaGrain = 0.35f;
            float grainSize = 1f;

            if (colorMode) {
                // Starts from identity with zero offset. A supplied array must have at least 12
                // entries; entries beyond 12 are ignored, and a non-numeric entry keeps its
                // identity value.
                colorMatrix12 = new float[] { 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f };
                try {
                    JSONArray cmArr = filter.optJSONArray("colorMatrix");
                    if (cmArr != null && cmArr.length() >= 12) {
                        for (int i = 0; i < 12; i++) {
                            colorMatrix12[i] = (float) cmArr.optDouble(i, colorMatrix12[i]);
                        }
                    }
                } catch (Exception ignored) {}

                try {
                    JSONArray rgbLutArr = filter.optJSONArray("rgbLut");
                    // Reads exactly 768 planar values. For input level 10, the floats go to
                    // indices 10, 266 and 522, and the bytes to 30, 31 and 32.
                    if (rgbLutArr != null && rgbLutArr.length() == 768) {
                        rgbLut768 = new byte[768];
                        rgbLutArrFloat = new float[768];
                        for (int i = 0; i < 256; i++) {
                            double fb = i / 255.0;
                            double rv = Camera2Utils.clamp(rgbLutArr.optDouble(i, fb), 0.0, 1.0);
                            double gv = Camera2Utils.clamp(rgbLutArr.optDouble(i + 256, fb), 0.0, 1.0);
                            double bv = Camera2Utils.clamp(rgbLutArr.optDouble(i + 512, fb), 0.0, 1.0);
                            rgbLutArrFloat[i] = (float) rv;
                            rgbLutArrFloat[i + 256] = (float) gv;
                            rgbLutArrFloat[i + 512] = (float) bv;
                            rgbLut768[i * 3 + 0] = (byte) (Math.round(rv * 255.0) & 0xFF);
                            rgbLut768[i * 3 + 1] = (byte) (Math.round(gv * 255.0) & 0xFF);
                            rgbLut768[i * 3 + 2] = (byte) (Math.round(bv * 255.0) & 0xFF);
                        }
                    }
                } catch (Exception ignored) {
                    rgbLut768 = null;
                    rgbLutArrFloat = null;
                }

                // The shader boost is 1 + v * (1 - sat) * skinProtect. With saturation 0.2 and v
                // 0.5 the boost is 1.4. When red > green > blue (skin order) the 0.65 factor
                // applies and the boost is 1.26.
                vibrance = (float) Camera2Utils.clamp(filter.optDouble("vibrance", 0.0), -1.0, 1.0);
                // Each tint needs at least 3 entries. Both share one try block, so a failure while
                // reading highlights leaves the shadow values already parsed.
                try {
                    JSONArray shadowArr = filter.optJSONArray("shadowRgb");
                    if (shadowArr != null && shadowArr.length() >= 3) {
                        shadowR = (float) shadowArr.optDouble(0, 0.0);
                        shadowG = (float) shadowArr.optDouble(1, 0.0);
                        shadowB = (float) shadowArr.optDouble(2, 0.0);
                    }
                    JSONArray highlightArr = filter.optJSONArray("highlightRgb");
                    if (highlightArr != null && highlightArr.length() >= 3) {
                        highlightR = (float) highlightArr.optDouble(0, 0.0);
                        highlightG = (float) highlightArr.optDouble(1, 0.0);
                        highlightB = (float) highlightArr.optDouble(2, 0.0);
                    }
                } catch (Exception ignored) {}
                halation = (float) Camera2Utils.clamp(filter.optDouble("halation", 0.0), 0.0, 1.0);
                chromaGrain = (float) Camera2Utils.clamp(filter.optDouble("chromaGrain", 0.35), 0.0, 1.0);
                // The shader divides screen UV into 512/grainSize cells per axis. A size of 2
                // gives 256 cells, which means larger grain specks.
                grainSize = (float) Camera2Utils.clamp(filter.optDouble("grainSize", 1.0), 0.5, 5.0);
            }

            // useCurve is derived from whether the curve parsed, so the flag and the arrays cannot
            // disagree.
            return new FilterParams(
              wr,
              wg,
              wb,
              exposureGain,
              blackPoint255,
              whitePoint255,
              midTone,
              contrast,
              outputBlack255,
              outputWhite255,
              grain,
              vignette,
              curve256 != null,
              curve256,
              curve256Float,
              colorMode,
              colorMatrix12,
              rgbLut768,
              rgbLutArrFloat,
              vibrance,
              shadowR,
              shadowG,
              shadowB,
              highlightR,
              highlightG,
              highlightB,
              halation,
              chromaGrain,
              grainSize
            );
        }

        /**
         * Repeats the monochrome shader chain in doubles over 4096 evenly spaced inputs, producing
         * outputs on a 0..255 scale. The cpuLut null check means the tables are built once and
         * reused. With default settings, input 4095 gives t = 1 and the output is 255.
         */
        private void ensureCpuLuts() {
            if (cpuLut != null) return;
            final int size = 4096;
            final float[] lut = new float[size];
            final double bpNorm = blackPoint255 / 255.0;
            final double wpNorm = whitePoint255 / 255.0;
            // The 1/255 floor keeps the division finite and positive when the white point is at or
            // below the black point.
            final double span = Math.max(1.0 / 255.0, wpNorm - bpNorm);
            final double outSpan = outputWhite255 - outputBlack255;

            for (int i = 0; i < size; i++) {
                double t = i / (double) (size - 1);
                if (exposureGain != 1f) t = Math.min(1.0, t * exposureGain);
                double mapped = Math.max(0.0, Math.min(1.0, (t - bpNorm) / span));
                if (midTone != 1f && mapped > 0.0) mapped = Math.pow(mapped, 1.0 / midTone);
                if (contrast != 1f) mapped = Math.max(0.0, Math.min(1.0, (mapped - 0.5) * contrast + 0.5));
                if (curve256Float != null) {
                    // Interpolates linearly between curve entries. Mapped 0.5 gives pos 127.5, the
                    // average of entries 127 and 128. Mapped 1.0 gives lo = hi = 255, so the index
                    // stays in range.
                    double pos = mapped * 255.0;
                    int lo = (int) Math.floor(pos);
                    int hi = Math.min(255, lo + 1);
                    double frac = pos - lo;
                    mapped = curve256Float[lo] * (1.0 - frac) + curve256Float[hi] * frac;
                }
                // outSpan is negative when outputWhite is below outputBlack, which inverts the
                // tone. The final clamp keeps results within 0..255.
                lut[i] = (float) Math.max(0.0, Math.min(255.0, mapped * outSpan + outputBlack255));
            }
            cpuLut = lut;

            // In color mode without an rgbLut, all three channel tables point to the same array as
            // cpuLut.
            if (colorMode && rgbLutArrFloat != null) {
                cpuLutR = upsampleLut256To4096(rgbLutArrFloat, 0);
                cpuLutG = upsampleLut256To4096(rgbLutArrFloat, 256);
                cpuLutB = upsampleLut256To4096(rgbLutArrFloat, 512);
            } else if (colorMode) {
                cpuLutR = lut;
                cpuLutG = lut;
                cpuLutB = lut;
            }
        }

        /**
         * Expands one 256-entry plane by linear interpolation and scales it to 0..255. For
         * example, j = 2048 maps to t of about 127.53, and j = 4095 maps to t = 255 with lo = hi.
         */
        private static float[] upsampleLut256To4096(float[] src256, int offset) {
            float[] dst = new float[4096];
            for (int j = 0; j < 4096; j++) {
                double t = j / 4095.0 * 255.0;
                int lo = (int) Math.floor(t);
                int hi = Math.min(255, lo + 1);
                double frac = t - lo;
                dst[j] = (float) ((src256[lo + offset] * (1.0 - frac) + src256[hi + offset] * frac) * 255.0);
            }
            return dst;
        }

        /**
         * Each getter calls ensureCpuLuts, so the first call to any of them builds every table.
         */
        float[] getCpuLut() {
            ensureCpuLuts();
            return cpuLut;
        }

        float[] getCpuLutR() {
            ensureCpuLuts();
            return cpuLutR;
        }

        float[] getCpuLutG() {
            ensureCpuLuts();
            return cpuLutG;
        }

        float[] getCpuLutB() {
            ensureCpuLuts();
            return cpuLutB;
        }
    }

    /**
     * sampleSource reads the composite texture when uUseCompTex is above 0.5, and the external
     * camera texture otherwise. main grades first, then draws zebras, then peaking, so peaking
     * tints on top of zebra stripes.
     */
    static String buildViewfinderFragmentShader() {
        // Zebras mark pixels whose metric is above 0.95 with red stripes drawn with a 14 px period
        // and 45% duty, moving 24 px per unit of uTime. Peaking measures edges on the ungraded
        // source, summing the absolute weighted-luminance differences between neighbours one texel
        // away on each axis. It mixes 85% toward uPeakingColor.
        return ""
          + "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "uniform samplerExternalOES uCamTex;\n"
          + "uniform sampler2D uCompTex;\n"
          + "uniform float uUseCompTex;\n"
          + "uniform float uPeakingEnabled;\n"
          + "uniform float uPeakingThreshold;\n"
          + "uniform vec3 uPeakingColor;\n"
          + "uniform float uZebrasEnabled;\n"
          + "varying vec2 vTex;\n"
          + "varying vec2 vScreen;\n"
          + "\n"
          + "vec3 sampleSource(vec2 uv) {\n"
          + "  if (uUseCompTex > 0.5) {\n"
          + "    return texture2D(uCompTex, uv).rgb;\n"
          + "  }\n"
          + "  return texture2D(uCamTex, uv).rgb;\n"
          + "}\n"
          + "\n"
          + FILM_GRADE_CORE_GLSL
          + "\n"
          + "void main() {\n"
          + "  vec3 finalRgb = gradeFilm(vTex, vScreen);\n"
          // Hot pixel zebras (graded value for B&W mode, peak RGB channel for color mode)
          + "  float zebraMetric = (uColorMode > 0.5)\n"
          + "    ? max(finalRgb.r, max(finalRgb.g, finalRgb.b))\n"
          + "    : finalRgb.r;\n"
          + "\n"
          + "  if (uZebrasEnabled > 0.5 && zebraMetric > 0.95) {\n"
          + "    float stripe = fract((gl_FragCoord.x + gl_FragCoord.y + uTime * 24.0) / 14.0);\n"
          + "    if (stripe < 0.45) {\n"
          + "      finalRgb = vec3(0.95, 0.25, 0.2);\n"
          + "    }\n"
          + "  }\n"
          + "\n"
          // Fast Sobel-less focus peaking on luminance
          + "  if (uPeakingEnabled > 0.5) {\n"
          + "    float gL = dot(sampleSource(vTex - vec2(uTexelStep.x, 0.0)), uWeights);\n"
          + "    float gR = dot(sampleSource(vTex + vec2(uTexelStep.x, 0.0)), uWeights);\n"
          + "    float gT = dot(sampleSource(vTex - vec2(0.0, uTexelStep.y)), uWeights);\n"
          + "    float gB = dot(sampleSource(vTex + vec2(0.0, uTexelStep.y)), uWeights);\n"
          + "    float edge = abs(gR - gL) + abs(gB - gT);\n"
          + "    if (edge > uPeakingThreshold) {\n"
          + "      finalRgb = mix(finalRgb, uPeakingColor, 0.85);\n"
          + "    }\n"
          + "  }\n"
          + "\n"
          + "  gl_FragColor = vec4(finalRgb, 1.0);\n"
          + "}\n";
    }

    /** Output FBO YUV→RGBA + grading. */
    static String buildOffscreenYuvFragmentShader() {
        // Rotation maps output UV to source UV. At 90 degrees, output (0,0) reads source (0,1),
        // and values other than 90, 180 and 270 are not rotated. The YUV-to-RGB step uses
        // full-range BT.601 coefficients with chroma centered at 128/255. Bypass outputs the
        // converted RGB ungraded. vTex is passed as both UVs, so vignette and grain follow output
        // coordinates.
        return ""
          + "precision highp float;\n"
          + "uniform sampler2D uTexY;\n"
          + "uniform sampler2D uTexU;\n"
          + "uniform sampler2D uTexV;\n"
          + "uniform int uRotDeg;\n"
          + "uniform float uBypassGrading;\n"
          + "varying vec2 vTex;\n"
          + "\n"
          + "vec2 outUvToSrcUv(vec2 outUv) {\n"
          + "  if (uRotDeg == 90) {\n"
          + "    return vec2(outUv.y, 1.0 - outUv.x);\n"
          + "  } else if (uRotDeg == 180) {\n"
          + "    return vec2(1.0 - outUv.x, 1.0 - outUv.y);\n"
          + "  } else if (uRotDeg == 270) {\n"
          + "    return vec2(1.0 - outUv.y, outUv.x);\n"
          + "  }\n"
          + "  return outUv;\n"
          + "}\n"
          + "\n"
          + "vec3 sampleSource(vec2 outUv) {\n"
          + "  vec2 srcUv = outUvToSrcUv(outUv);\n"
          + "  float y = texture2D(uTexY, srcUv).r;\n"
          + "  float u = texture2D(uTexU, srcUv).r - (128.0 / 255.0);\n"
          + "  float v = texture2D(uTexV, srcUv).r - (128.0 / 255.0);\n"
          + "  float r = y + 1.402 * v;\n"
          + "  float g = y - 0.344136 * u - 0.714136 * v;\n"
          + "  float b = y + 1.772 * u;\n"
          + "  return clamp(vec3(r, g, b), 0.0, 1.0);\n"
          + "}\n"
          + "\n"
          + FILM_GRADE_CORE_GLSL
          + "\n"
          + "void main() {\n"
          + "  if (uBypassGrading > 0.5) {\n"
          + "    gl_FragColor = vec4(sampleSource(vTex), 1.0);\n"
          + "    return;\n"
          + "  }\n"
          + "  gl_FragColor = vec4(gradeFilm(vTex, vTex), 1.0);\n"
          + "}\n";
    }
}
