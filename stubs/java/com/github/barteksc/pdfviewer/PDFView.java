/*
 * Stand-in for android-pdf-viewer's PDFView, which no registry here serves (and whose native
 * pdfium can't load on the JVM). It keeps the calls the report screens make: the file chosen
 * with fromFile(...) is what load() shows, by name, in place of the rendered pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file shown by the last load(), or null. */
    public File getFile() {
        return file;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (file != null) {
            canvas.drawText(file.getName(), 16, 48, paint);
        }
    }

    public class Configurator {
        private final File source;

        Configurator(File source) {
            this.source = source;
        }

        /**
         * Ignored in this stub; the library applies these options on load().
         */
        public Configurator password(String password) { return this; }
        public Configurator defaultPage(int page) { return this; }
        public Configurator enableSwipe(boolean enable) { return this; }
        public Configurator swipeHorizontal(boolean horizontal) { return this; }
        public Configurator enableDoubletap(boolean enable) { return this; }

        /**
         * Only stores the file so its name gets drawn, unlike the library, which renders the
         * pages.
         */
        public void load() {
            file = source;
            invalidate();
        }
    }
}
