package jp.quasatro.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 画像を回転して、View に収まるように拡大縮小・中央寄せして表示する ImageView。
 * <p>
 * rotation を変えたあとに fitAndCenter() を呼ぶと反映される。
 */
public class MyImageView extends AppCompatImageView {

    /**
     * 表示の回転角度(時計回り)。
     */
    public enum Rotation {
        Rotation_0(0),
        Rotation_90(90),
        Rotation_180(180),
        Rotation_270(270);

        public final int degree;

        Rotation(int degree) {
            this.degree = degree;
        }
    }

    public Rotation rotation = Rotation.Rotation_0;

    public MyImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    private boolean isSideways() {
        return rotation == Rotation.Rotation_90 || rotation == Rotation.Rotation_270;
    }

    /**
     * 回転後の画像が View 全体に収まる倍率。画像や View の大きさが決まっていなければ 0。
     */
    private float getFitScale() {
        final Drawable d = getDrawable();
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || viewWidth <= 0 || viewHeight <= 0) {
            return 0f;
        }
        final int imageWidth = isSideways() ? d.getIntrinsicHeight() : d.getIntrinsicWidth();
        final int imageHeight = isSideways() ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0) {
            return 0f;
        }
        return Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
    }

    /**
     * 回転を反映し、画像全体が View に収まる大きさで中央に表示する。
     */
    public void fitAndCenter() {
        final Drawable d = getDrawable();
        final float scale = getFitScale();
        if (d == null || scale <= 0f) {
            return;
        }
        final Matrix matrix = new Matrix();
        // 画像の中心を原点にして回転・拡大縮小し、View の中心に移す
        matrix.postTranslate(-d.getIntrinsicWidth() / 2f, -d.getIntrinsicHeight() / 2f);
        matrix.postRotate(rotation.degree);
        matrix.postScale(scale, scale);
        matrix.postTranslate(
                getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
        setImageMatrix(matrix);
    }

    /**
     * 画像が View に収まる大きさ以下で表示されているか(拡大表示されていないか)。
     */
    public boolean isSmallInScreen() {
        final float fitScale = getFitScale();
        if (fitScale <= 0f) {
            return true;
        }
        final float[] values = new float[9];
        getImageMatrix().getValues(values);
        // 回転を含む行列の拡大率は、1列目のベクトルの長さ
        final float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        return scale <= fitScale + 0.0001f;
    }
}
