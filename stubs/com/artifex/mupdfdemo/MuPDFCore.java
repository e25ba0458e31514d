/*
 * Stand-in for the MuPDF viewer (a renderer, not rebuilt here): opens the PDF and hands page count,
 * size and pixels on to Apache PDFBox. See README.md.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * One open PDF. PDFBox renders one page at a time, so the methods are synchronized.
 */
public class MuPDFCore {
    private final PDDocument document;
    private final PDFRenderer renderer;

    public MuPDFCore(String path) throws IOException {
        document = PDDocument.load(new File(path));
        renderer = new PDFRenderer(document);
    }

    public synchronized int countPages() {
        return document.getNumberOfPages();
    }

    /** The page's size in points. */
    public synchronized PointF getPreviewPageSize(int page) {
        PDRectangle box = document.getPage(page).getCropBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * The patch (patchX, patchY, patchW, patchH) of the page drawn at pageW x pageH pixels.
     */
    public synchronized Bitmap drawPreviewPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        PointF size = getPreviewPageSize(page);
        BufferedImage image;
        try {
            image = renderer.renderImage(page, Math.min(pageW / size.x, pageH / size.y), ImageType.RGB);
        } catch (IOException e) {
            return null;
        }
        int[] pixels = new int[patchW * patchH];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        int w = Math.min(patchW, image.getWidth() - patchX);
        int h = Math.min(patchH, image.getHeight() - patchY);
        if (w > 0 && h > 0) {
            image.getRGB(patchX, patchY, w, h, pixels, 0, patchW);
        }
        return Bitmap.createBitmap(pixels, patchW, patchH, Bitmap.Config.ARGB_8888);
    }

    public synchronized void onDestroy() {
        try {
            document.close();
        } catch (IOException e) {
        }
    }
}
