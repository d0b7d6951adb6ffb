package app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import membership.LayoutBuilder;
import ui.UiFactory;

import java.util.Map;

// Layout shortcuts for the settings pages.
public final class Shortcuts {
    private Shortcuts() {
    }

    // A text view is also centred inside its own box, so wrapped lines stay centred.
    public static LinearLayout.LayoutParams centeredParams(View v, int gravity, int width, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        if (v instanceof TextView) {
            ((TextView) v).setGravity(gravity);
        }
        return lp;
    }

    // Puts trailing at the end of row and returns the params the caller adds the row with.
    public static LinearLayout.LayoutParams addTrailing(LayoutBuilder b, int topDp, LinearLayout row, View trailing, int gapDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiFactory.dp(row.getContext(), gapDp);
        row.addView(trailing, lp);
        // The row's own top spacing comes from the builder. gapDp only separates trailing from the
        // view before it.
        return b.topMargin(topDp);
    }

    public static LinearLayout linear(int orientation, Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(orientation);
        return l;
    }

    // The login and pay links as a QR image, black on white with a narrow quiet zone.
    public static Bitmap qr(String text, int size) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Map.of(EncodeHintType.MARGIN, 1));
        } catch (WriterException e) {
            // Text that fits no QR version fails here. It is rethrown unchecked, so callers need
            // no try.
            throw new IllegalArgumentException("二维码装不下：" + text, e);
        }
        // One int per pixel: a 300 px code takes 90,000 ints (360 KB) before the bitmap copies
        // them.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // BitMatrix.get takes (x, y), and the array is row-major.
                pixels[y * size + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
