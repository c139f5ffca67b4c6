/*
 * Runs the whole nine-grid image card flow in one screen. It loads the templates, shows them as a
 * thumbnail strip, and lets the user fill grid cells through the system image picker. It then
 * renders each of the nine cells into its own 1080px image, saves them through NineGridExporter,
 * and either shares them or confirms the save. NineGridPreview is shared state: it holds the
 * chosen template, tiles and photos, and reports cell taps back through the Listener methods.
 * Fields such as pendingCell, shareAfterExport, pendingAction and exporting carry one step's
 * intent across a picker result, a permission dialog or a background thread.
 */
package com.evveren.card.cards.ninegrid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evveren.card.domain.AppTheme;
import com.evveren.card.domain.ImageTools;

import java.util.List;

/**
 * 九宫格图片卡的完整流程页：
 * 选模板(缩略图条) -> 进格子放照片(可微调) -> 一键导出 9 张图 -> 存相册 / 分享给好友。
 *
 * 选照片用系统图片选择器(Android 13+ 用 ACTION_PICK_IMAGES，低版本回落 GET_CONTENT)，
 * 不申请 READ_MEDIA_IMAGES。压缩委托 com.evveren.card.domain.ImageTools。
 */
public final class NineGridCardActivity extends Activity implements NineGridPreview.Listener {

    /**
     * Request codes handed to startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult compare against them so they ignore results from any other
     * request.
     */
    private static final int REQ_PICK = 2101;
    private static final int REQ_WRITE = 2102;
    /**
     * Edge length in pixels of each exported square image. Each of the nine cells is drawn into
     * its own bitmap of this size.
     */
    private static final int EXPORT_PX = 1080;

    private List<NineGridTemplate> templates;
    /**
     * Index into templates of the highlighted template. It is -1 until selectTemplate first runs,
     * so a strip built before then highlights nothing.
     */
    private int selected = -1;

    private NineGridPreview preview;
    /**
     * Decoded per-cell template images, indexed 0 to 8. An entry stays null when the template
     * gives no path for that cell, and selectTemplate replaces the whole array.
     */
    private Bitmap[] tiles = new Bitmap[9];
    /**
     * Indexed by template position. buildStrip decodes an entry only when it is null, and
     * onDestroy recycles and clears all of them.
     */
    private final Bitmap[] thumbs = new Bitmap[64];   // 缩略图缓存：重建条不重解码

    private TextView photoCount, selectedLabel;
    private LinearLayout strip;

    /**
     * The cell the picker was opened for, because the picker result arrives without it. It is
     * reset to -1 in the finally block once a result has been handled.
     */
    private int pendingCell = -1;
    /**
     * Makes a second export request return at once while the background render runs. It is cleared
     * on the UI thread after either success or failure.
     */
    private boolean exporting;
    /**
     * Set by the share button before requestExport. When the export completes, this chooses
     * between sharing and the saved dialog, and every path that ends the flow normally resets it
     * so a later save-only export does not share.
     */
    private boolean shareAfterExport;
    /**
     * Action waiting on the storage permission dialog. It is consumed and cleared in
     * onRequestPermissionsResult.
     */
    private Runnable pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTheme.apply(this);
        templates = NineGridTemplate.load(this);
        // Must run before selectTemplate, which writes into the preview, strip and labels created
        // here.
        buildUi();
        // With no templates, no template ever reaches the preview, so updateCount leaves the label
        // blank and requestExport returns without doing anything.
        if (templates.isEmpty()) {
            toast("模板资源读取失败");
        } else {
            selectTemplate(0);
        }
    }

    private void buildUi() {
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(AppTheme.bg());
        setContentView(outer);
        AppTheme.applyInsets(outer, 0, 0);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(28));
        root.setBackgroundColor(AppTheme.bg());
        scroll.addView(root);
        // A height of 0 with weight 1 makes the scroll view take all height left in outer.
        outer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // 顶栏
        LinearLayout header = row();
        TextView back = text("← 返回", 15, AppTheme.accent());
        back.setClickable(true);
        back.setPadding(dp(4), dp(10), dp(16), dp(10));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        header.addView(back);
        TextView title = text("生日九宫格 \ud83c\udfa0", 17, AppTheme.brandText());
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title all remaining row width, so the centered text sits
        // between the back link and the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header);

        // 1. 选模板：横向缩略图条
        root.addView(sectionTitle("① 选模板"));
        // Starts empty; selectTemplate later writes the chosen template's title and slot count
        // here.
        selectedLabel = hint("");
        root.addView(selectedLabel);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setPadding(0, dp(8), 0, dp(4));
        hs.addView(strip);
        root.addView(hs, new LinearLayout.LayoutParams(-1, -2));

        root.addView(divider());

        // 2. 放照片 + 微调
        root.addView(sectionTitle("② 放照片"));
        root.addView(hint("点虚线格选照片；按住照片左右/上下拖动可微调"));
        photoCount = hint("");
        root.addView(photoCount);

        preview = new NineGridPreview(this);
        preview.setListener(this);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.topMargin = dp(10);
        root.addView(preview, plp);

        LinearLayout tools = row();
        tools.setPadding(0, dp(10), 0, 0);
        addButton(tools, "🧹 清空照片", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calls clearPhoto on each of the nine cells, then refreshes the filled-count
                // label.
                for (int k = 0; k < 9; k++) preview.clearPhoto(k);
                updateCount();
            }
        });
        root.addView(tools);

        root.addView(divider());

        // 3. 导出 / 分享
        root.addView(sectionTitle("③ 发出去"));
        root.addView(hint("会一次生成 9 张图，按顺序存入相册「图片/奶糖小屋」"));
        root.addView(hint("好友：点下面分享可一次发 9 张；朋友圈：先存相册，再去朋友圈选这 9 张"));
        LinearLayout actions = row();
        actions.setPadding(0, dp(12), 0, 0);
        addButton(actions, "📥 存到相册", new View.OnClickListener() {
            @Override public void onClick(View v) { requestExport(); }
        });
        addButton(actions, "📤 分享给好友", new View.OnClickListener() {
            // The flag must be set before requestExport, since the export completion reads it to
            // decide on sharing.
            @Override public void onClick(View v) { shareAfterExport = true; requestExport(); }
        });
        root.addView(actions);
    }

    // -------------------------------------------------------------------- 模板条

    private void buildStrip() {
        // The strip is rebuilt from scratch on every selection because the highlight ring is only
        // added to the selected box at build time.
        strip.removeAllViews();
        for (int i = 0; i < templates.size(); i++) {
            final int index = i;
            NineGridTemplate t = templates.get(i);

            FrameLayout box = new FrameLayout(this);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Decoded once with size hint 96 and reused on later rebuilds. If reading fails the
            // entry stays null and the box shows only its rounded background.
            if (thumbs[i] == null) thumbs[i] = NineGridTemplate.readBitmap(this, t.thumbPath(), 96);
            if (thumbs[i] != null) iv.setImageBitmap(thumbs[i]);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(AppTheme.surface());
            bg.setCornerRadius(dp(10));
            iv.setBackground(bg);
            box.addView(iv, new FrameLayout.LayoutParams(-1, -1));

            // 选中态：描边高亮
            if (i == selected) {
                // A transparent view with an accent stroke, added after the image so the
                // FrameLayout draws it on top.
                View ring = new View(this);
                GradientDrawable d = new GradientDrawable();
                d.setColor(Color.TRANSPARENT);
                d.setStroke(dp(2.5f), AppTheme.accent());
                d.setCornerRadius(dp(10));
                ring.setBackground(d);
                box.addView(ring, new FrameLayout.LayoutParams(-1, -1));
            }

            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectTemplate(index); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(64));
            lp.rightMargin = dp(8);
            strip.addView(box, lp);
        }
    }

    /**
     * Rebuilds the strip with the new highlight, clears all photos, decodes the template's cell
     * images and hands them to the preview, then refreshes both labels. The index must lie within
     * templates.
     */
    private void selectTemplate(int index) {
        selected = index;
        buildStrip();
        NineGridTemplate t = templates.get(index);

        preview.clearAllPhotos();                          // 换模板：清掉旧照片
        tiles = loadTiles(t);
        preview.setTemplate(t, tiles);

        selectedLabel.setText("已选：" + t.title + " · " + t.slotCount + " 个照片位");
        updateCount();
    }

    /**
     * Decodes each cell image with size hint 720. Cells whose cellPath is null stay null in the
     * returned array.
     */
    private Bitmap[] loadTiles(NineGridTemplate t) {
        Bitmap[] out = new Bitmap[9];
        for (int k = 0; k < 9; k++) {
            String path = t.cellPath(k);
            if (path != null) out[k] = NineGridTemplate.readBitmap(this, path, 720);
        }
        return out;
    }

    private void updateCount() {
        // Returns early when called before buildUi has created the views.
        if (preview == null || photoCount == null) return;
        int filled = preview.photoCount();
        NineGridTemplate t = preview.getTemplate();
        int slots = t == null ? 0 : t.slotCount;
        // Example: 3 photos in a template with slotCount 6 shows "已放 3 / 6 张". With no template,
        // slots is 0 and the label is blanked.
        photoCount.setText(slots == 0 ? "" : "已放 " + filled + " / " + slots + " 张");
    }

    // ----------------------------------------------------------------- 选照片

    @Override
    public void onSlotTapped(int cell) {
        pendingCell = cell;
        Intent intent;
        // API 33 and above use the system photo picker; older versions fall back to
        // ACTION_GET_CONTENT, limited to openable image content.
        if (Build.VERSION.SDK_INT >= 33) {
            // 系统图片选择器：无需 READ_MEDIA_* 权限
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        try {
            // If no activity can handle the intent this throws, and the catch below turns that
            // into a toast.
            startActivityForResult(intent, REQ_PICK);
        } catch (Throwable e) {
            toast("没有可用的图片选择器");
        }
    }

    @Override
    public void onAdjusted(int cell) { }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a data Uri.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (pendingCell < 0) return;
        try {
            Uri uri = data.getData();
            // The picked stream is first passed through ImageTools.copyCompressedImage under the
            // fixed name "ninegrid.jpg", and the file at the returned Uri's path is what gets
            // decoded.
            Uri local = ImageTools.copyCompressedImage(
                    this, getContentResolver().openInputStream(uri), "ninegrid.jpg");
            // 解码上限约 1440px，避免同时放 9 张照片时占用过多内存
            Bitmap bmp = decode(local.getPath(), 1440);
            if (bmp == null) { toast("照片读取失败"); return; }
            preview.setPhoto(pendingCell, bmp);
            updateCount();
        } catch (Throwable t) {
            toast("照片读取失败：" + t.getMessage());
        } finally {
            // Runs on success, on the null-bitmap return and on any thrown error alike.
            pendingCell = -1;
        }
    }

    /**
     * Reads only the bounds first, then doubles a power-of-two sample size while the halved longer
     * side still reaches target. Example: a 4000x3000 image with target 1440 gives
     * 4000/2=2000≥1440 so sample becomes 2, then 4000/4=1000<1440 stops, decoding about 2000x1500.
     * It returns null when the bounds cannot be read.
     */
    private Bitmap decode(String path, int target) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        int max = Math.max(bounds.outWidth, bounds.outHeight);
        while (max / (sample * 2) >= target) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    // ------------------------------------------------------------ 导出 / 分享

    private void requestExport() {
        // Without a template there is nothing to render, and the share flag is dropped.
        if (preview == null || preview.getTemplate() == null) { shareAfterExport = false; return; }
        if (preview.photoCount() == 0) {
            shareAfterExport = false;
            toast("先给至少一个格子放张照片吧");
            return;
        }
        NineGridTemplate t = preview.getTemplate();
        // Example: slotCount 9 with 7 photos leaves 2 empty slots and opens the dialog. When every
        // slot is filled, the flow goes straight to the permission check.
        int empty = t.slotCount - preview.photoCount();
        if (empty > 0) {
            askFillEmpty(empty);
            return;
        }
        ensureWritePermission(new Runnable() { @Override public void run() { startExport(); } });
    }

    /** 还有空格时询问：循环填满、直接导出或取消 */
    private void askFillEmpty(int empty) {
        new AlertDialog.Builder(this)
                .setTitle("还有 " + empty + " 格空着")
                .setMessage("空着的格子导出后是纯色块，朋友圈里会像缺了一块。\n可以把已放的照片循环填满再发。")
                .setPositiveButton("循环填满", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The count label is refreshed after filling so it shows the new total
                        // before the export starts.
                        preview.fillEmptyWithExisting();
                        updateCount();
                        ensureWritePermission(exportAction());
                    }
                })
                .setNegativeButton("就这样导出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        ensureWritePermission(exportAction());
                    }
                })
                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Cancel ends the flow, so a pending share request must not carry over to
                        // the next export.
                        shareAfterExport = false;
                    }
                })
                // Dismissing with back or an outside tap ends the flow the same way.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface d) { shareAfterExport = false; }
                })
                .show();
    }

    private Runnable exportAction() {
        return new Runnable() { @Override public void run() { startExport(); } };
    }

    private void ensureWritePermission(Runnable action) {
        // Below API 29 writing to shared storage needs WRITE_EXTERNAL_STORAGE granted at runtime.
        // From 29 on, or when it is already granted, the action runs immediately.
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = action;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE);
        } else {
            action.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_WRITE) return;
        // Taken and cleared before checking the grant, so a denial also discards it. An empty
        // grantResults counts as a denial.
        Runnable r = pendingAction;
        pendingAction = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (r != null) r.run();
        } else {
            // The refused export ends here, so a share request must not carry over to the next one.
            shareAfterExport = false;
            toast("未授予存储权限，无法保存");
        }
    }

    /**
     * Captures the title on the UI thread, then on a new thread draws each cell with
     * preview.drawCell into its own EXPORT_PX square and passes all nine to NineGridExporter.save.
     * The outcome is handled back on the UI thread.
     */
    private void startExport() {
        if (exporting) return;
        exporting = true;
        toast("正在生成 9 张图…");
        final String title = preview.getTemplate().title;

        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap[] outs = new Bitmap[9];
                try {
                    for (int k = 0; k < 9; k++) {
                        // Each ARGB_8888 bitmap is 1080*1080*4 = 4,665,600 bytes, so the nine
                        // together hold about 42 MB until the finally block recycles them.
                        Bitmap bmp = Bitmap.createBitmap(EXPORT_PX, EXPORT_PX, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        preview.drawCell(canvas, k, 0, 0, EXPORT_PX, false);
                        outs[k] = bmp;
                    }
                    // The save call runs on this background thread. Only the Result, with ok(),
                    // error and uris, is handed to the UI thread.
                    final NineGridExporter.Result result = NineGridExporter.save(NineGridCardActivity.this, outs, title);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // Cleared first, so a new export can start whatever branch follows.
                            exporting = false;
                            // A closed screen shows nothing more: no toast, dialog or share.
                            if (isFinishing() || isDestroyed()) return;
                            if (!result.ok()) {
                                shareAfterExport = false;
                                toast(result.error != null ? result.error : "保存失败");
                                return;
                            }
                            if (shareAfterExport) {
                                shareAfterExport = false;
                                NineGridExporter.share(NineGridCardActivity.this, result.uris, title);
                            } else {
                                showDone(result, title);
                            }
                        }
                    });
                } catch (final Throwable t) {
                    // Any failure ends here, including running out of memory while allocating the
                    // bitmaps.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            exporting = false;
                            toast("生成失败，请重试");
                        }
                    });
                } finally {
                    // Runs after save returns or fails. The posted runnables only use the Result
                    // and never the bitmaps, so they can be recycled here.
                    for (Bitmap b : outs) if (b != null && !b.isRecycled()) b.recycle();
                }
            }
        }).start();
    }

    /**
     * Shown only after a save-only export. Its share button reuses the saved uris without
     * rendering again.
     */
    private void showDone(final NineGridExporter.Result result, final String title) {
        new AlertDialog.Builder(this)
                .setTitle("已保存 9 张图")
                .setMessage("已按顺序存入相册「图片/奶糖小屋」。\n\n"
                        + "朋友圈：打开朋友圈 → 从相册选这 9 张，顺序就是对的。")
                .setPositiveButton("📤 分享给好友", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        NineGridExporter.share(NineGridCardActivity.this, result.uris, title);
                    }
                })
                .setNegativeButton("完成", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Releases the preview's photo and tile bitmaps and every cached thumbnail before the
        // activity is torn down.
        preview.recyclePhotos();
        preview.recycleTiles();
        for (int i = 0; i < thumbs.length; i++) {
            if (thumbs[i] != null) { thumbs[i].recycle(); thumbs[i] = null; }
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------- 小工具

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * A horizontal row with children centered vertically, used for the header, tools and action
     * buttons.
     */
    private LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private TextView sectionTitle(String s) {
        TextView tv = text(s, 16, AppTheme.brandText());
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(0, dp(18), 0, dp(6));
        return tv;
    }

    private TextView hint(String s) {
        TextView tv = text(s, 12, AppTheme.captionText());
        tv.setPadding(0, 0, 0, dp(4));
        return tv;
    }

    private TextView text(String s, float size, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * Buttons wrap their content and are separated by a right margin of 10dp.
     */
    private void addButton(LinearLayout parent, String label, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(AppTheme.accent());
        b.setTextSize(14);
        b.setBackground(round(AppTheme.surfaceAlt(), 12));
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        b.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(10);
        parent.addView(b, lp);
    }

    private View divider() {
        View v = new View(this);
        v.setBackgroundColor(AppTheme.stroke());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.topMargin = dp(16);
        v.setLayoutParams(lp);
        return v;
    }

    private GradientDrawable round(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private int dp(float n) {
        // Rounds to the nearest pixel. Example: at density 2.75, dp(2.5f) gives 6.875+0.5 = 7.375,
        // truncated to 7.
        return (int) (n * getResources().getDisplayMetrics().density + 0.5f);
    }
}
