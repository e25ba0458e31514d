/*
 * Stand-in for the MuPDF viewer activity (a renderer, not rebuilt here): opens the PDF named by
 * the intent's data at the "page" extra, and joins the project's mupdfdemo bookmark modals and
 * previews grid. See README.md.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

public class MuPDFActivity extends Activity {
    private MuPDFCore core;
    private MuPDFReaderView mDocView;
    private GridView mPreviewList;
    private TextView mPageNumberView;
    private int jid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jid = getIntent().getIntExtra("jid", 0);
        try {
            core = new MuPDFCore(getIntent().getData().getPath());
        } catch (IOException e) {
            Toast.makeText(this, "Не удаётся открыть журнал", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.DKGRAY);
        mDocView = new MuPDFReaderView(this, core);
        root.addView(mDocView);

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(0xCC000000);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        mPageNumberView = new TextView(this);
        mPageNumberView.setTextColor(Color.WHITE);
        mPageNumberView.setPadding(16, 0, 16, 0);
        bar.addView(button("Закрыть", new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }));
        bar.addView(mPageNumberView);
        bar.addView(button("В закладки", new View.OnClickListener() {
            public void onClick(View v) {
                BookmarkModal.show(MuPDFActivity.this, jid, mDocView.getDisplayedViewIndex());
            }
        }));
        bar.addView(button("Закладки", new View.OnClickListener() {
            public void onClick(View v) {
                BookmarksListModal.show(MuPDFActivity.this, jid);
            }
        }));
        bar.addView(button("Страницы", new View.OnClickListener() {
            public void onClick(View v) {
                openPreviewList(v);
            }
        }));
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        ArrayList<Integer> pages = new ArrayList<Integer>();
        for (int i = 0; i < core.countPages(); i++) {
            pages.add(i);
        }
        mPreviewList = new GridView(this);
        mPreviewList.setNumColumns(GridView.AUTO_FIT);
        mPreviewList.setColumnWidth(300);
        mPreviewList.setBackgroundColor(0xCC000000);
        mPreviewList.setVisibility(View.GONE);
        mPreviewList.setAdapter(new PreviewsAdapter(this, core, mDocView, pages, jid));
        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        gridParams.topMargin = 120;
        root.addView(mPreviewList, gridParams);

        setContentView(root);
        openPage(getIntent().getIntExtra("page", 0));
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public void openPage(int page) {
        mDocView.setDisplayedViewIndexOrigin(page, this);
    }

    void onPageShown(int page) {
        mPageNumberView.setText((page + 1) + " из " + core.countPages());
    }

    /** Shows or hides the previews grid. */
    public void openPreviewList(View v) {
        mPreviewList.setVisibility(mPreviewList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (core != null) {
            core.onDestroy();
        }
        super.onDestroy();
    }
}
