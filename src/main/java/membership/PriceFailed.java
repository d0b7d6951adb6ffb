package membership;

import android.widget.TextView;

import tasks.ErrorCallback;

// The prices could not be read (kind 0): say so where the price would be.
public final class PriceFailed implements ErrorCallback {
    public final TextView priceView;
    public final int kind;

    public PriceFailed(TextView priceView, int kind) {
        this.priceView = priceView;
        this.kind = kind;
    }

    @Override
    public final void onError(String message, Exception error) {
        // Only kind 0 writes; the message shows where the price would be.
        switch (kind) {
            case 0:
                priceView.setText("读不到价格：" + message);
                break;
        }
    }
}
