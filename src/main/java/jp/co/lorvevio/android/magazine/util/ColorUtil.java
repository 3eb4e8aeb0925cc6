/*
 * Converts between Android packed color ints, hex color strings and rounded YUV components; every
 * method is static and the class cannot be instantiated.
 */
package jp.co.lorvevio.android.magazine.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;

/**
 * カラー関係のUtilクラス
 */
public final class ColorUtil {
	/**
	 * #AARRGGBBに対応した色コードを取得する
	 * @param colorInt int カラーInt値
	 * @return String AARRGGBB形式
	 */
	public static String convertToARGB(int colorInt) {
	    // toHexString drops leading zeros, so each channel is padded below to two digits;
	    // 0xFF0A0B0C gives "#ff0a0b0c", in lowercase.
	    String alpha = Integer.toHexString(Color.alpha(colorInt));
	    String red = Integer.toHexString(Color.red(colorInt));
	    String green = Integer.toHexString(Color.green(colorInt));
	    String blue = Integer.toHexString(Color.blue(colorInt));

	    if (alpha.length() == 1 ) alpha = "0" + alpha;
	    if (red.length() == 1 ) red = "0" + red;
	    if (green.length() == 1 ) green = "0" + green;
	    if (blue.length() == 1 ) blue = "0" + blue;

	    return "#" + alpha + red + green + blue;
	}

	/**
	 * #RRGGBBに対応した色コードを取得する
	 * @param colorInt int カラーInt値
	 * @return String RRGGBB形式
	 */
	public static String convertToRGB(int colorInt) {
	    String red = Integer.toHexString(Color.red(colorInt));
	    String green = Integer.toHexString(Color.green(colorInt));
	    String blue = Integer.toHexString(Color.blue(colorInt));

	    if (red.length() == 1 ) red = "0" + red;
	    if (green.length() == 1 ) green = "0" + green;
	    if (blue.length() == 1 ) blue = "0" + blue;

	    return "#" + red + green + blue;
	}

	/**
	 * #AARRGGBB または #RRGGBB形式の色コードをカラーInt値に変換する
	 * @param targetString String #AARRGGBB形式
	 * @return int カラーInt値
	 */
	public static int convertToColorInt(String targetString) throws NumberFormatException{
		// These stay -1 when the string is neither 6 nor 8 characters long, and those -1 values go
		// to Color.argb unchanged.
		int alpha = -1;
        int red = -1;
        int green = -1;
        int blue = -1;

		if(targetString.startsWith("#")) {
			// replace removes every '#', not only the leading one.
			targetString = targetString.replace("#", "");
		}

		// "80FF0000" yields alpha 128, red 255, green 0 and blue 0, while a 6-digit "FF0000" takes
		// alpha 255, fully opaque; non-hex characters make parseInt throw NumberFormatException.
		if(targetString.length() == 8) {
	        alpha = Integer.parseInt(targetString.substring(0, 2), 16);
	        red = Integer.parseInt(targetString.substring(2, 4), 16);
	        green = Integer.parseInt(targetString.substring(4, 6), 16);
	        blue = Integer.parseInt(targetString.substring(6, 8), 16);
		} else
		if(targetString.length() == 6) {
			alpha = 255;
	        red = Integer.parseInt(targetString.substring(0, 2), 16);
	        green = Integer.parseInt(targetString.substring(2, 4), 16);
	        blue = Integer.parseInt(targetString.substring(4, 6), 16);
		}

        int color = Color.argb(
        		alpha,
        		red,
        		green,
        		blue);

        return color;
	}

	/**
	 * RGBカラー値をYUV値に変換します.
	 * U・Vは127を加算した値を返します.
	 * */
    public static int[] convertRGB2YUV(int rgb) {
        final ColorMatrix cm = new ColorMatrix();
        cm.setRGB2YUV();

        // The ColorMatrix array is a row-major 4x5 matrix, so indices 0-2, 5-7 and 10-12 hold the
        // RGB coefficients of the Y, U and V rows; the offset column is not used.
        float [] m = cm.getArray();
        int r = Color.red(rgb);
        int g = Color.green(rgb);
        int b = Color.blue(rgb);

        int y = floatToByte( m[0] * r + m[1] * g + m[2] * b );
        // White (255,255,255) gives Y 255 and U and V 127, because the U and V coefficients each
        // sum to zero.
        int u = floatToByte( m[5] * r + m[6] * g + m[7] * b ) + 127;
        int v = floatToByte( m[10] * r + m[11] * g + m[12] * b ) + 127;

        return new int[]{y, u, v};
    }

    private static int floatToByte(float xx) {
        // Only rounds; results are not clamped to 0-255.
        return Math.round(xx);
    }

	private ColorUtil() {
	}

}
