// Stand-in for Sharp (com.pixplicity.sharp, an SVG library not served here). SVG documents are
// parsed and drawn by AndroidSVG (com.caverock.androidsvg, served); a single path string is parsed
// by AndroidX's PathParser, as AndroidSVG has no public path parser.
package com.pixplicity.sharp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

public class Sharp {
    private final SVG svg;

    private Sharp(SVG svg) {
        this.svg = svg;
        // A document sized by its viewBox alone takes the viewBox's size.
        RectF box = svg.getDocumentViewBox();
        if (box != null && svg.getDocumentWidth() <= 0) {
            svg.setDocumentWidth(box.width());
            svg.setDocumentHeight(box.height());
        }
    }

    /** Parses the whole stream now, so it may be closed right after. */
    public static Sharp loadInputStream(InputStream stream) {
        try {
            return new Sharp(SVG.getFromInputStream(stream));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Path loadPath(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }

    /** A drawable that renders the SVG scaled into its bounds. */
    public Drawable getDrawable() {
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int save = canvas.save();
                canvas.translate(bounds.left, bounds.top);
                canvas.scale(bounds.width() / svg.getDocumentWidth(), bounds.height() / svg.getDocumentHeight());
                svg.renderToCanvas(canvas);
                canvas.restoreToCount(save);
            }

            @Override
            public int getIntrinsicWidth() {
                return (int) svg.getDocumentWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return (int) svg.getDocumentHeight();
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }
}
