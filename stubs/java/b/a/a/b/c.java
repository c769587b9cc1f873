// Stand-in for the barcode-scanner view library's scanner view (outside code that can't be had): a camera preview whose frames are decoded with ZXing.
package b.a.a.b;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * a() opens the back camera and b() releases it. Each preview frame is decoded as a QR code; the
 * first text found goes to the result handler on the main thread, and frames stop until a() again.
 */
public class c extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    public interface a_2
    {
        void a(b_2 result);
    }

    private static final String TAG = "ScannerView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private a_2 resultHandler;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean surfaceReady;

    public c(Context context)
    {
        super(context);
        getHolder().addCallback(this);
    }

    public void setResultHandler(a_2 resultHandler)
    {
        this.resultHandler = resultHandler;
    }

    public void a()
    {
        try
        {
            camera = Camera.open();
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Camera not available", e);
        }
        if (camera == null)
        {
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceReady)
        {
            startPreview();
        }
    }

    public void b()
    {
        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setAutoFocus(boolean autoFocus)
    {
        if (camera == null)
        {
            return;
        }
        String mode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED;
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(mode))
        {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera)
    {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        final String text;
        try
        {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        }
        catch (ReaderException e)
        {
            return;
        }
        finally
        {
            reader.reset();
        }
        frameCamera.setPreviewCallback(null);
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (resultHandler != null)
                {
                    resultHandler.a(new b_2(text));
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceReady = true;
        if (camera != null)
        {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceReady = false;
        if (camera != null)
        {
            camera.stopPreview();
        }
    }

    private void startPreview()
    {
        try
        {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Camera preview failed", e);
        }
    }
}
