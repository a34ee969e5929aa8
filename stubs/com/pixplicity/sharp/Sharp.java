// Stand-in for Sharp (com.pixplicity.sharp, an SVG library not served here). SVG documents are
// parsed and drawn by AndroidSVG (com.caverock.androidsvg, served); a single path string is parsed
// by AndroidX's PathParser, as AndroidSVG has no public path parser.
package com.pixplicity.sharp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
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
        // Without a viewBox AndroidSVG would not scale the drawing to the bounds.
        if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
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
                svg.renderToCanvas(canvas, new RectF(getBounds()));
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
