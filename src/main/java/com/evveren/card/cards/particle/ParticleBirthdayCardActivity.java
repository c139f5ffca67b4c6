/*
 * Runs a single-screen editor for a birthday video card, built entirely in code inside a
 * ScrollView. The editor collects a nickname, a month/day birthday, up to ten photos with one
 * optional caption each, one of four themes, background music, a closing blessing and a sender
 * name. The photo list and its captions live in parallel lists (images, captionTexts) that are
 * rebuilt into views by refreshImages after every change. startVideoRender validates the inputs,
 * fills a ParticleVideoRenderer.Config and hands it to H5VideoRenderer.render on a background
 * thread, showing a cancellable progress dialog. The finished MP4 in the cache directory can then
 * be copied into the shared video collection or shared from there.
 */
package com.evveren.card.cards.particle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evveren.card.domain.AppTheme;
import com.evveren.card.domain.ImageTools;
import com.evveren.card.domain.MusicLibrary;
import com.evveren.card.media.AudioPlayerController;
import com.evveren.card.media.H5VideoRenderer;
import com.evveren.card.media.ParticleVideoRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

//粒子生日贺卡：收集昵称、生日、照片与贺语、主题和背景音乐，
//交给 H5VideoRenderer 在后台生成竖版视频，再保存到相册或分享。
public class ParticleBirthdayCardActivity extends Activity {

    /**
     * Request codes that route results in onActivityResult: a multi-photo pick, a single-photo
     * replacement, and a local audio file.
     */
    private static final int PICK_IMAGES = 21;
    private static final int PICK_REPLACE = 24;
    private static final int PICK_MUSIC = 23;

    /**
     * Photo Uris in display and render order, capped at 10 by pickImages and onActivityResult.
     * Each entry is usually the compressed copy, or the picked Uri when compression failed.
     */
    private final List<Uri> images = new ArrayList<>();
    /**
     * Views are recreated on every refreshImages, so these EditTexts are throwaway. captionTexts
     * is the durable store of what was typed.
     */
    private final List<EditText> captions = new ArrayList<>(); //每张照片的贺语输入框，与 images 同序

    private EditText nicknameInput;
    private EditText birthdayInput;
    private EditText blessingInput;
    private EditText senderInput;
    private Switch captionSwitch;
    private TextView captionHint;
    private LinearLayout imageStrip;
    private LinearLayout themeGrid;
    private LinearLayout musicArea;
    private TextView musicLabel;
    private TextView photoCountLabel;

    /**
     * Index 0..3 into ParticleVideoRenderer's ACCENT, ACCENT2 and THEME_NAMES arrays, passed as
     * cfg.themeIndex.
     */
    private int selectedTheme = 0;
    /**
     * 0 or more selects a built-in MusicLibrary track; -2 means "no built-in track", which is
     * either no BGM or a local file, depending on musicUri. The default 0 preselects the first
     * track.
     */
    private int selectedMusic = 0;
    /**
     * When non-null, the local audio file wins over selectedMusic in the header, in preview and in
     * the render.
     */
    private Uri musicUri = null;

    private boolean showCaptions = true;             //是否为照片叠加贺语，默认开启
    /**
     * Caption text per photo, kept the same length as images by refreshImages (padded with "" or
     * trimmed). It survives view rebuilds, swaps and deletes.
     */
    private final List<String> captionTexts = new ArrayList<>();
    private int replaceIndex = -1;                   //正在替换的照片下标，-1 表示无
    /**
     * Owns preview playback; stopped when the music choice changes, before rendering and in
     * onDestroy.
     */
    private final AudioPlayerController audioPlayer = new AudioPlayerController();
    /**
     * Holds the video whose share waited for the storage permission request; consumed once in
     * onRequestPermissionsResult.
     */
    private File pendingShareFile;
    private File pendingSaveFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before buildUi, because buildUi reads AppTheme colours for every
        // view.
        AppTheme.apply(this);
        buildUi();
    }

    private void buildUi() {
        // The outer layout receives the window insets, while the inner ScrollView takes all
        // remaining height (height 0, weight 1).
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(AppTheme.bg());
        setContentView(outer);
        AppTheme.applyInsets(outer, 0, 0);

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to the full screen height when the form is shorter
        // than the screen.
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(24));
        root.setBackgroundColor(AppTheme.bg());
        scroll.addView(root);
        outer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        //顶栏
        LinearLayout header = row();
        TextView back = text("← 返回", 15, AppTheme.accent());
        back.setClickable(true);
        back.setPadding(dp(4), dp(10), dp(16), dp(10));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        header.addView(back);
        TextView title = text("粒子生日贺卡 ✨", 17, AppTheme.brandText());
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header);

        // ── ① 基本信息 ─────────────────────────────────────
        root.addView(sectionTitle("① 收礼人信息"));
        root.addView(hint("昵称将化作粒子祝福语出现在视频开场"));
        root.addView(fieldLabel("TA 的昵称（2~6 个字）"));
        // LengthFilter caps the nickname at 6 characters. At render time the only check is that it
        // is non-empty after trimming.
        nicknameInput = input("输入 TA 的昵称", 6);
        root.addView(nicknameInput, inputLp());
        root.addView(fieldLabel("TA 的生日（点击选择月 / 日）"));
        birthdayInput = new EditText(this);
        birthdayInput.setSingleLine(true);
        birthdayInput.setHint("点击选择月 / 日");
        // The field is not focusable, so no keyboard opens. The text can only be set by the date
        // picker that the click listener launches.
        birthdayInput.setFocusable(false);
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showBirthdayPicker(); }
        });
        styleInput(birthdayInput);
        root.addView(birthdayInput, inputLp());

        root.addView(divider());

        //── ② 照片列表 ─────────────────────────────────────
        root.addView(sectionTitle("② 上传照片（建议 5~10 张）"));
        root.addView(hint("建议 3:4 竖版照片，5~10 张"));
        //照片贺语：配一句祝福语 + 总开关
        LinearLayout captionRow = row();
        captionRow.setPadding(0, dp(10), 0, 0);
        TextView captionLabel = text("为每张照片配一句祝福语", 14, AppTheme.labelText());
        captionRow.addView(captionLabel, new LinearLayout.LayoutParams(0, -2, 1));
        captionSwitch = new Switch(this);
        captionSwitch.setChecked(showCaptions);
        captionSwitch.setThumbTintList(ColorStateList.valueOf(AppTheme.accent()));
        // Keeps the accent's RGB and replaces its alpha with 0x55, so the track is a translucent
        // version of the thumb colour.
        captionSwitch.setTrackTintList(ColorStateList.valueOf((AppTheme.accent() & 0x00FFFFFF) | 0x55000000));
        captionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton btn, boolean checked) {
                // Skips the rebuild when the state has not changed, avoiding a full refreshImages
                // of the photo list.
                if (showCaptions == checked) return;
                showCaptions = checked;
                refreshImages();
            }
        });
        captionRow.addView(captionSwitch, new LinearLayout.LayoutParams(-2, -2));
        root.addView(captionRow);
        // The hint text is empty here; applyCaptionState fills it right away. It runs before
        // imageStrip exists, which is safe because it only touches captionHint and captionSwitch.
        captionHint = hint("");
        root.addView(captionHint);
        applyCaptionState();

        imageStrip = new LinearLayout(this);
        imageStrip.setOrientation(LinearLayout.VERTICAL);
        root.addView(imageStrip, matchWrap());

        // Placeholder only; refreshImages overwrites it with the real count after any photo
        // change.
        photoCountLabel = text("已添加 0 张（建议 5~10 张）", 13, AppTheme.captionText());
        photoCountLabel.setPadding(0, dp(8), 0, 0);
        root.addView(photoCountLabel);

        LinearLayout photoActions = row();
        addButton(photoActions, "＋ 添加照片", new View.OnClickListener() {
            @Override public void onClick(View v) { pickImages(); }
        });
        photoActions.setPadding(0, dp(8), 0, 0);
        root.addView(photoActions);

        root.addView(divider());

        // ── ③ 主题 ─────────────────────────────────────────
        root.addView(sectionTitle("③ 选择蛋糕主题"));
        root.addView(hint("主题会改变视频的星空背景与蛋糕配色"));
        themeGrid = new LinearLayout(this);
        themeGrid.setOrientation(LinearLayout.VERTICAL);
        root.addView(themeGrid, matchWrap());
        // Needs themeGrid to be created first, because buildThemes clears it and refills it.
        buildThemes();

        root.addView(divider());

        // ── ④ 音乐 ─────────────────────────────────────────
        root.addView(sectionTitle("④ 选择背景音乐"));
        musicLabel = text("当前：无 BGM", 13, AppTheme.captionText());
        root.addView(musicLabel);
        musicArea = new LinearLayout(this);
        musicArea.setOrientation(LinearLayout.VERTICAL);
        root.addView(musicArea, matchWrap());
        // Needs musicArea to exist; the header then names the track preselected at start.
        buildMusicList();
        refreshMusicHeader();

        root.addView(divider());

        // ── ⑤ 生成 ─────────────────────────────────────────
        root.addView(sectionTitle("⑤ 生成视频"));
        root.addView(fieldLabel("整体祝福语（出现在结尾卡片）"));
        blessingInput = new EditText(this);
        blessingInput.setHint("愿你所念皆星河，所愿皆成真…");
        blessingInput.setMinLines(2);
        styleInput(blessingInput);
        root.addView(blessingInput, inputLp());
        root.addView(fieldLabel("你的昵称（署名）"));
        senderInput = input("你的名字", 12);
        root.addView(senderInput, inputLp());

        Button gen = new Button(this);
        gen.setText("🚀 生成祝福视频");
        // Dark text on the accent background, the same colour used for the selected theme row.
        gen.setTextColor(0xFF1A1206);
        gen.setTextSize(16);
        gen.setTypeface(null, Typeface.BOLD);
        gen.setBackground(round(AppTheme.accent(), 24));
        gen.setPadding(0, dp(12), 0, dp(12));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
        glp.topMargin = dp(16);
        gen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startVideoRender(); }
        });
        root.addView(gen, glp);
    }

    // ── 主题选择 ───────────────────────────────────────────────

    private void buildThemes() {
        // Rebuilds all four rows on every selection, so the highlight and check mark always follow
        // selectedTheme. Tapping a row sets the index and calls this method again.
        themeGrid.removeAllViews();
        for (int i = 0; i < ParticleVideoRenderer.THEME_COUNT; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(round(selectedTheme == i ? AppTheme.accent() : AppTheme.surfaceAlt(), 12));

            View sw = new View(this);
            GradientDrawable gd = new GradientDrawable();
            // The swatch is a top-left to bottom-right gradient of the theme's two accent colours,
            // read from the renderer's arrays. The preview therefore matches the video palette.
            gd.setColors(new int[]{ParticleVideoRenderer.ACCENT[i], ParticleVideoRenderer.ACCENT2[i]});
            gd.setOrientation(GradientDrawable.Orientation.TL_BR);
            gd.setCornerRadius(dp(8));
            sw.setBackground(gd);
            row.addView(sw, new LinearLayout.LayoutParams(dp(30), dp(30)));

            TextView name = text(ParticleVideoRenderer.THEME_NAMES[i]
                    + (selectedTheme == i ? "  ✓" : ""), 15,
                    selectedTheme == i ? 0xFF1A1206 : AppTheme.labelText());
            name.setPadding(dp(14), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));

            // Copies the loop index into a final so each row's listener keeps its own theme
            // number.
            final int idx = i;
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    selectedTheme = idx;
                    buildThemes();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(6);
            themeGrid.addView(row, lp);
        }
    }

    // ── 音乐选择（内置曲目 + 本地文件）────────────────────────

    private void buildMusicList() {
        // Rebuilt after every choice, so the check mark reflects the current state. The music area
        // holds a "no BGM" row, one row per built-in track, the local-file row and the preview
        // button.
        musicArea.removeAllViews();
        int n = MusicLibrary.size();
        // The loop starts at -1 so the first row is the "no BGM" entry. Indices 0..n-1 map to
        // MusicLibrary tracks.
        for (int i = -1; i < n; i++) {
            final int idx = i;
            String label = (i == -1) ? "🔇 无 BGM" : ("🎵 " + MusicLibrary.nameOf(i));
            // A row is marked only while no local file is chosen. Choosing no BGM stores -2, so
            // the -1 row is marked when selectedMusic is -2. Example: selectedMusic = 1 and
            // musicUri = null marks the second track row.
            boolean selected = (i == -1 && selectedMusic == -2 && musicUri == null)
                    || (i >= 0 && selectedMusic == i && musicUri == null);
            TextView tv = text(label + (selected ? "  ✓" : ""), 15,
                    selected ? AppTheme.accent() : AppTheme.labelText());
            tv.setPadding(dp(12), dp(12), dp(12), dp(12));
            tv.setBackground(round(AppTheme.surfaceAlt(), 10));
            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stops any preview first, so a changed choice never leaves the previous track
                    // playing.
                    audioPlayer.stop();
                    // Both branches clear musicUri, so picking a built-in row or "no BGM" discards
                    // an earlier local file.
                    if (idx == -1) { selectedMusic = -2; musicUri = null; }
                    else { selectedMusic = idx; musicUri = null; }
                    refreshMusicHeader();
                    buildMusicList();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(6);
            musicArea.addView(tv, lp);
        }
        //本地文件
        TextView local = text("📁 使用本地音乐", 15, AppTheme.labelText());
        local.setPadding(dp(12), dp(12), dp(12), dp(12));
        local.setBackground(round(AppTheme.surfaceAlt(), 10));
        local.setClickable(true);
        local.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Asks for a persistable read grant. persistUri can then keep access to the audio
                // file beyond this result, for preview and rendering.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.setType("audio/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(i, PICK_MUSIC);
            }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
        lp2.topMargin = dp(6);
        musicArea.addView(local, lp2);

        //试听按钮：支持试听内置音乐，也能试听已选的本地音乐
        Button playBtn = new Button(this);
        playBtn.setText("▶ 试听选中曲目");
        playBtn.setTextColor(AppTheme.accent());
        playBtn.setBackground(round(AppTheme.surfaceAlt(), 12));
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleListen(); }
        });
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(-1, -2);
        lp3.topMargin = dp(10);
        musicArea.addView(playBtn, lp3);
    }

    /**
     * The header follows the same priority as preview and render: a local file, then a built-in
     * track, then "no BGM".
     */
    private void refreshMusicHeader() {
        if (musicUri != null) musicLabel.setText("当前：" + displayName(musicUri));
        else if (selectedMusic >= 0) musicLabel.setText("当前：" + MusicLibrary.nameOf(selectedMusic));
        else musicLabel.setText("当前：无 BGM");
    }

    private void toggleListen() {
        //本地音乐优先，其次内置曲目
        if (musicUri != null) {
            // Each tap calls play again with the same source.
            audioPlayer.playUri(this, musicUri);
            toast("试听中，再次点击停止");
            return;
        }
        if (selectedMusic >= 0 && MusicLibrary.fileOf(selectedMusic) != null) {
            //内置音乐：从 assets 播放（生成视频时也用它）
            audioPlayer.playAsset(this, "music/" + MusicLibrary.fileOf(selectedMusic));
            toast("试听中，再次点击停止");
            return;
        }
        toast("请先选择一首音乐");
    }

    // ── 生日与照片 ─────────────────────────────────────────────

    private void showBirthdayPicker() {
        // The dialog opens on today's date. Only month and day are used; the year is ignored.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker v, int y, int m, int d) {
                        // DatePicker months are 0-based, hence m + 1. Picking March 7 gives "03 月
                        // 07 日". startVideoRender later strips everything but digits from this
                        // text.
                        birthdayInput.setText(String.format(Locale.US, "%02d 月 %02d 日", m + 1, d));
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("选择生日月日");
        dialog.show();
    }

    /**
     * The cap of 10 is checked here, and again while adding results, because the system pickers
     * can return more items than asked for.
     */
    private void pickImages() {
        //Android 13+ 优先用系统照片选择器，打不开或更低版本用 OPEN_DOCUMENT 多选；最多 10 张
        if (images.size() >= 10) {
            toast("已达上限 10 张（与原版 H5 一致）");
            return;
        }
        // Example: with 7 photos already, room is 3.
        int room = 10 - images.size();
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pick.setType("image/*");
                // The photo picker requires a maximum greater than 1. With room = 1 it is asked
                // for 2, and onActivityResult stops adding at 10 anyway.
                pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.max(2, room));
                startActivityForResult(pick, PICK_IMAGES);
                return;
            } catch (Throwable ignored) { /* 降级到 OPEN_DOCUMENT */ }
        }
        // Fallback for older systems, or when the photo picker intent cannot be started. This
        // picker has no count limit, so the cap is enforced only on the result.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, PICK_IMAGES);
    }

    private void pickReplace(int idx) {
        // Remembers which slot to overwrite. The index is read back in the PICK_REPLACE branch of
        // onActivityResult.
        replaceIndex = idx;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(i, PICK_REPLACE);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or an empty result changes nothing.
        if (res != Activity.RESULT_OK || data == null) return;
        if (req == PICK_IMAGES) {
            if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                // Items beyond the 10th are silently skipped. The toast appears only when the
                // whole selection exceeded 10 items.
                for (int i = 0; i < clip.getItemCount() && images.size() < 10; i++) {
                    addImage(clip.getItemAt(i).getUri(), data);
                }
                if (images.size() >= 10 && clip.getItemCount() > 10) {
                    toast("最多 10 张（与原版 H5 一致），超出部分未添加");
                }
            } else if (data.getData() != null && images.size() < 10) {
                addImage(data.getData(), data);
            }
            refreshImages();
        } else if (req == PICK_REPLACE) {
            Uri picked = null;
            if (data.getData() != null) picked = data.getData();
            else if (data.getClipData() != null) picked = data.getClipData().getItemAt(0).getUri();
            // The slot is checked against the current list size, in case photos changed while the
            // picker was open.
            if (picked != null && replaceIndex >= 0 && replaceIndex < images.size()) {
                // Saves typed captions and drops the old EditTexts, so the refreshImages below
                // cannot copy stale view text over the blanked slot.
                syncCaptionTexts();
                persistUri(data, picked);
                Uri compressed = compressPickedImage(picked);
                images.set(replaceIndex, compressed);
                // The replaced photo starts with an empty caption, so the render later falls back
                // to a default line for it.
                if (replaceIndex < captionTexts.size()) captionTexts.set(replaceIndex, "");
            }
            // Reset after every replacement result, valid or not, so a stale index is never
            // reused.
            replaceIndex = -1;
            refreshImages();
        } else if (req == PICK_MUSIC && data.getData() != null) {
            musicUri = data.getData();
            // -2 clears the built-in selection. From now on the local Uri wins in the header,
            // preview and render.
            selectedMusic = -2;
            persistUri(data, musicUri);
            refreshMusicHeader();
            buildMusicList();
        }
    }

    /**
     * Keeps read access, then stores the compressed copy rather than the picked Uri.
     */
    private void addImage(Uri uri, Intent data) {
        persistUri(data, uri);
        Uri compressed = compressPickedImage(uri);
        // A Uri already in the list is not added a second time.
        if (!images.contains(compressed)) images.add(compressed);
    }

    /**
     * Returns a Uri from ImageTools.copyCompressedImage, named after the source's display name.
     * Any failure, including a null stream, falls back to the original Uri, so a photo is never
     * dropped here.
     */
    private Uri compressPickedImage(Uri uri) {
        //选中即压缩一份副本，后续预览与渲染都用它
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return ImageTools.copyCompressedImage(this, in, displayName(uri));
        } catch (Exception e) {
            return uri; //压缩失败就沿用原 Uri
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    //把输入框里的贺语同步回列表并丢弃旧输入框，之后调整顺序时不会被旧顺序覆盖
    private void syncCaptionTexts() {
        // Copies only the overlapping range, so extra EditTexts or extra texts are ignored rather
        // than throwing.
        for (int i = 0; i < captions.size() && i < captionTexts.size(); i++) {
            captionTexts.set(i, captions.get(i).getText().toString());
        }
        // Clearing is the important step. Without it, the refreshImages that follows a swap would
        // copy old-order view text back over the swapped captionTexts. Example: A at 0 and B at 1
        // would end up with their captions undone.
        captions.clear();
    }

    /**
     * Rebuilds the whole photo list from images and captionTexts. The list sizes are reconciled
     * first, so captionTexts.get(i) below is always in range.
     */
    private void refreshImages() {
        //把当前文字框的值同步回列表，避免重建时丢失输入
        for (int i = 0; i < captions.size() && i < captionTexts.size(); i++) {
            captionTexts.set(i, captions.get(i).getText().toString());
        }
        while (captionTexts.size() < images.size()) captionTexts.add("");
        while (captionTexts.size() > images.size()) captionTexts.remove(captionTexts.size() - 1);

        // Old views are removed and captions is refilled in step with images, which keeps the
        // EditText at position i matched to image i.
        imageStrip.removeAllViews();
        captions.clear();
        for (int i = 0; i < images.size(); i++) {
            final int idx = i;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(10), dp(10), dp(10), dp(10));
            card.setBackground(round(AppTheme.surfaceAlt(), 12));

            ImageView iv = new ImageView(this);
            try {
                // Decodes a small preview of about 160 px through the renderer's scaler. On
                // failure the ImageView stays empty instead of aborting the rebuild.
                Bitmap bmp = ParticleVideoRenderer.decodeScaled(this, images.get(i), 160);
                iv.setImageBitmap(bmp);
            } catch (Exception ignored) {}
            iv.setAdjustViewBounds(true);
            card.addView(iv, new LinearLayout.LayoutParams(dp(64), dp(64)));

            //右侧：贺语输入 + 操作
            LinearLayout right = new LinearLayout(this);
            right.setOrientation(LinearLayout.VERTICAL);
            EditText cap = new EditText(this);
            cap.setSingleLine(true);
            cap.setHint("第 " + (i + 1) + " 张的祝福语（≤30 字）");
            // Caps each caption at 30 characters, matching the hint text.
            cap.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            cap.setText(captionTexts.get(i));
            styleInput(cap);
            //关闭贺语开关时不提供输入框
            if (showCaptions) right.addView(cap, inputLp());
            // Added to captions even when hidden, so indexes still line up with images and the
            // typed text survives switching captions off and on.
            captions.add(cap);

            LinearLayout ops = row();
            TextView up = text("↑", 14, AppTheme.accent());
            up.setClickable(true);
            up.setPadding(dp(10), dp(6), dp(10), dp(6));
            up.setBackground(round(AppTheme.stroke(), 8));
            up.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The first photo has no up move and the last has no down move; those taps do
                    // nothing.
                    if (idx > 0) {
                        // Captions are synced before swapping, so both lists move together. Each
                        // listener captured idx when the rows were built, which stays correct
                        // because every change rebuilds the rows.
                        syncCaptionTexts();
                        Collections.swap(images, idx, idx - 1);
                        Collections.swap(captionTexts, idx, idx - 1);
                        refreshImages();
                    }
                }
            });
            ops.addView(up);
            TextView down = text("↓", 14, AppTheme.accent());
            down.setClickable(true);
            down.setPadding(dp(10), dp(6), dp(10), dp(6));
            down.setBackground(round(AppTheme.stroke(), 8));
            down.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (idx < images.size() - 1) {
                        syncCaptionTexts();
                        Collections.swap(images, idx, idx + 1);
                        Collections.swap(captionTexts, idx, idx + 1);
                        refreshImages();
                    }
                }
            });
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
            dlp.leftMargin = dp(6);
            ops.addView(down, dlp);
            //替换：单张直接去选，不影响原有顺序
            TextView rep = text("🔁 替换", 13, AppTheme.accent());
            rep.setClickable(true);
            rep.setPadding(dp(10), dp(6), dp(10), dp(6));
            rep.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { pickReplace(idx); }
            });
            ops.addView(rep, dlp);
            TextView del = text("✕ 删除", 13, 0xFFFF8888);
            del.setClickable(true);
            del.setPadding(dp(10), dp(6), dp(10), dp(6));
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Syncs first, then removes the same index from both lists, so each later
                    // caption still belongs to its photo.
                    syncCaptionTexts();
                    images.remove(idx);
                    captionTexts.remove(idx);
                    refreshImages();
                }
            });
            ops.addView(del, dlp);
            right.addView(ops);
            card.addView(right, new LinearLayout.LayoutParams(0, -2, 1));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(6);
            imageStrip.addView(card, lp);
        }
        // The count label is refreshed on every rebuild, after adds, deletes and replacements.
        photoCountLabel.setText("已添加 " + images.size() + " 张（与原版一致：5~10 张，上限 10）");
        applyCaptionState();
    }

    //贺语开关：关掉后贺语框隐藏、不进视频
    private void applyCaptionState() {
        // Null checks allow this to run from buildUi before the views exist, or during the first
        // build.
        if (captionHint != null) {
            captionHint.setText(showCaptions
                    ? "每张可写一句 ≤30 字的话，会出现在该照片的特写画面里"
                    : "已关闭：视频里只显示照片，不叠加任何文字");
        }
        if (captionSwitch != null) {
            captionSwitch.setText(showCaptions ? "开" : "关");
        }
    }

    // ── 生成 ───────────────────────────────────────────────────

    private void startVideoRender() {
        //校验
        String nick = nicknameInput.getText().toString().trim();
        // Only two hard requirements exist: a non-empty nickname and at least one photo. All other
        // fields may be blank.
        if (nick.isEmpty()) { toast("请填写 TA 的昵称"); return; }
        if (images.isEmpty()) { toast("请至少添加 1 张照片"); return; }

        ParticleVideoRenderer.Config cfg = new ParticleVideoRenderer.Config();
        cfg.nickname = nick;
        // Non-digits are stripped from the picker text. Example: "03 月 07 日" becomes "0307", so bd
        // is "0307", and parseInt drops the leading zeros, giving "3 月 7 日".
        String bd = birthdayInput.getText().toString().replaceAll("[^0-9]", "");
        // An empty or unpicked field yields no 4 digits, so cfg.birthday keeps its default.
        if (bd.length() == 4) {
            try {
                cfg.birthday = Integer.parseInt(bd.substring(0, 2)) + " 月 "
                        + Integer.parseInt(bd.substring(2)) + " 日";
            } catch (Exception ignored) {}
        }
        cfg.blessing = blessingInput.getText().toString().trim();
        cfg.sender = senderInput.getText().toString().trim();
        cfg.themeIndex = selectedTheme;
        // The switch state is inverted into the renderer's hideCaption flag.
        cfg.hideCaption = !showCaptions;

        //背景音乐：本地文件优先，其次内置曲目，与试听来源一致
        if (musicUri != null) cfg.audioSource = musicUri.toString();
        else if (selectedMusic >= 0 && MusicLibrary.fileOf(selectedMusic) != null)
            cfg.audioSource = "asset:music/" + MusicLibrary.fileOf(selectedMusic);

        //把输入框里的贺语同步回列表
        for (int i = 0; i < captions.size() && i < captionTexts.size(); i++) {
            // Same copy as syncCaptionTexts, but the views are kept, because the form stays on
            // screen during and after rendering.
            captionTexts.set(i, captions.get(i).getText().toString());
        }
        //逐张确认照片可读，有一张读不到就提示并放弃生成
        for (int i = 0; i < images.size(); i++) {
            // Each photo is opened and closed once. A single unreadable photo aborts the whole
            // render, rather than producing a video with a gap.
            Uri u = images.get(i);
            try {
                InputStream chk = getContentResolver().openInputStream(u);
                if (chk == null) throw new IOException("null stream");
                chk.close();
                cfg.imageUris.add(u);
            } catch (Exception e) {
                toast("照片读取失败，无法生成视频");
                return;
            }
        }
        if (cfg.imageUris.isEmpty()) {
            toast("照片读取失败，无法生成视频");
            return;
        }
        //逐张贺语：没填的用默认祝福语占位；关掉贺语开关时全部留空，视频里只有照片
        String[] defaultCaptions = {
            "恭祝生辰，福寿绵长。", "愿身常健，心常宁。", "前路漫漫，行而不辍。",
            "愿耕耘有获，静待花开。", "愿诸事和顺，少遇波折。", "守正自持，不负光阴。",
            "愿温情常在，相知不离。", "心有定力，不惧浮沉。", "新岁将至，自有风华。",
            "岁岁安康，岁岁从容。"
        };
        // One caption is built per accepted photo. With captions off every entry is "". A blank
        // caption takes defaultCaptions[idx % 10]; for example, a blank third photo gets the third
        // default line.
        for (int idx = 0; idx < cfg.imageUris.size(); idx++) {
            String cap = idx < captionTexts.size() ? captionTexts.get(idx) : "";
            if (!showCaptions) cap = "";
            else if (cap == null || cap.trim().isEmpty()) cap = defaultCaptions[idx % defaultCaptions.length];
            cfg.captions.add(cap == null ? "" : cap.trim());
        }

        //输出文件
        audioPlayer.stop();        //生成前停掉试听
        // Each render gets a new timestamped file in the cache directory. It is deleted on cancel,
        // on failure, or when the activity is gone.
        File outFile = new File(getCacheDir(), "particle_" + System.currentTimeMillis() + ".mp4");

        //进度弹窗
        final boolean[] cancelled = {false};
        // The status label and the bar are updated from the worker thread through the ui Handler
        // while rendering runs.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(8));
        final TextView status = text("准备渲染…", 14, AppTheme.labelText());
        box.addView(status);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        box.addView(bar, matchWrap());
        // A one-element array lets the worker's runnables reach the dialog after it has been
        // created.
        final AlertDialog[] holder = new AlertDialog[1];
        // Not cancelable by back or outside taps. The only way out is the "取消" button, which sets
        // the flag and closes the dialog; rendering then stops when the renderer next checks
        // cancelled().
        holder[0] = new AlertDialog.Builder(this)
                .setTitle("生成祝福视频")
                .setView(box)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { cancelled[0] = true; }
                })
                .setCancelable(false)
                .show();

        //后台渲染
        final Handler ui = new Handler(getMainLooper());
        // Rendering blocks, so it runs on a named worker thread. Every UI update is posted back to
        // the main looper.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ParticleVideoRenderer.Progress progress = new ParticleVideoRenderer.Progress() {
                        // The renderer polls this method to learn that the user pressed cancel.
                        @Override public boolean cancelled() { return cancelled[0]; }
                        @Override public void onProgress(final int pct) {
                            ui.post(new Runnable() {
                                @Override public void run() {
                                    // Progress is ignored once the dialog is gone, for example
                                    // after cancel, so a cancelled run does not keep changing
                                    // hidden views.
                                    if (holder[0].isShowing()) { bar.setProgress(pct); status.setText("渲染中 " + pct + "%"); }
                                }
                            });
                        }
                    };
                    // cfg, outFile and progress belong to this thread until render returns or
                    // throws.
                    final ParticleVideoRenderer.Result result =
                            H5VideoRenderer.render(ParticleBirthdayCardActivity.this, cfg, outFile, progress);
                    ui.post(new Runnable() {
                        @Override public void run() {
                            // If the activity closed during rendering, no dialog is shown and the
                            // output file is removed.
                            if (isDestroyed() || isFinishing()) { outFile.delete(); return; }
                            if (holder[0].isShowing()) holder[0].dismiss();
                            // A render that finished after cancel is discarded instead of shown.
                            if (cancelled[0]) { outFile.delete(); }
                            else showResult(result);
                        }
                    });
                } catch (final Exception e) {
                    Log.e("CardRender", "generate failed", e);
                    // An exception whose message is exactly "已取消" is reported as a cancellation;
                    // any other exception shows its message as a failure.
                    final String msg = "已取消".equals(e.getMessage()) ? "已取消生成"
                            : "生成失败：" + e.getMessage();
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (holder[0].isShowing()) holder[0].dismiss();
                            outFile.delete();
                            toast(msg);
                        }
                    });
                } finally {
                    //渲染结束后释放解码出的位图
                    for (Bitmap b : cfg.images) {
                        // Runs on success, failure and cancel, recycling whatever bitmaps the
                        // render left in cfg.images. Errors from individual bitmaps are ignored.
                        try { b.recycle(); } catch (Exception ignored) {}
                    }
                }
            }
        }, "particle-render").start();
    }

    /**
     * Builds the result dialog: an optional thumbnail, a line with duration and size, an optional
     * audio warning, and save and share buttons.
     */
    private void showResult(final ParticleVideoRenderer.Result result) {
        //取 0.5 秒处的画面作缩略图
        Bitmap thumb = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(result.file.getAbsolutePath());
            // The time is in microseconds, so 500000 is the frame at 0.5 s. Any failure just
            // leaves out the thumbnail.
            thumb = mmr.getFrameAtTime(500000L);
        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(4));
        if (thumb != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(thumb);
            iv.setAdjustViewBounds(true);
            box.addView(iv, new LinearLayout.LayoutParams(-1, dp(220)));
        }
        // Bytes are divided by 1048576. Example: 5,242,880 bytes shows as "5.0 MB".
        String size = String.format(Locale.US, "%.1f MB", result.file.length() / 1048576.0);
        // Duration is truncated to whole seconds; 12,900 ms shows as 12.
        box.addView(text("竖版 1080P · " + (result.durationMs / 1000L) + " 秒 · " + size,
                13, AppTheme.captionText()));
        // A non-null audioNote means the music could not be used and the video was rendered
        // silent; the note is shown in red.
        if (result.audioNote != null) {
            box.addView(text("背景音乐加载失败，已按静音生成：" + result.audioNote,
                    12, 0xFFFF8888));
        }

        new AlertDialog.Builder(this)
                .setTitle("祝福视频已生成 🎬")
                .setView(box)
                .setNegativeButton("💾 保存到相册", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        //API 28 及更早写入相册需要存储权限：与分享一样先申请，授权后再保存（请求码 1003）
                        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            pendingSaveFile = result.file;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                            return;
                        }
                        saveVideoToGallery(result.file);
                    }
                })
                .setNeutralButton("📤 分享", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { shareVideo(result.file); }
                })
                .show();
    }

    /** 把生成好的视频入库到系统视频集合，返回 Uri（失败返回 null）。 */
    private Uri saveVideoToGallery(File f) {
        // Copies f into a new MediaStore video entry. It toasts and returns null on any failure,
        // and closes both streams in finally.
        InputStream in = null;
        OutputStream out = null;
        Uri uri = null;
        try {
            // The timestamp in the display name keeps repeated saves from colliding.
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.DISPLAY_NAME, "粒子生日贺卡-" + System.currentTimeMillis() + ".mp4");
            v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // On API 29+ the file goes to a relative path under Movies. IS_PENDING = 1 hides it
            // from other apps until the copy finishes.
            if (Build.VERSION.SDK_INT >= 29) {
                v.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/奶糖小屋");
                v.put(MediaStore.Video.Media.IS_PENDING, 1);
            }
            // insert can return null, for example when the collection is unavailable; that case is
            // turned into an exception and shown as "保存失败".
            uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("无法创建视频文件");
            in = new FileInputStream(f);
            out = getContentResolver().openOutputStream(uri);
            if (out == null) throw new IllegalStateException("视频写入失败");
            // Streams the file in 8 KB chunks until read reports end of stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            if (Build.VERSION.SDK_INT < 29) {
                //API 28 及更早没有 IS_PENDING，交给媒体库扫描；扫描要的是文件路径，取自该行的 DATA 列
                String path = uri.getPath();
                Cursor c = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst() && !c.isNull(0)) path = c.getString(0);
                    c.close();
                }
                MediaScannerConnection.scanFile(this,
                        new String[]{path}, new String[]{"video/mp4"}, null);
            } else {
                // Clearing IS_PENDING to 0 after the write is what makes the finished video
                // visible in the gallery.
                v.clear();
                v.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContentResolver().update(uri, v, null, null);
            }
            toast("已保存到相册：电影/奶糖小屋");
            // The Uri is returned so shareVideo can share the gallery copy.
            return uri;
        } catch (Exception e) {
            toast("保存失败：" + e.getMessage());
            return null;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    private void shareVideo(File f) {
        //API 28 及更早写入相册需要存储权限，先申请，授权后再继续分享
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The file is stored so the share can resume from onRequestPermissionsResult under
            // request code 1002.
            pendingShareFile = f;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            return;
        }
        //先存进相册，再用相册里的 Uri 分享
        Uri uri = saveVideoToGallery(f);
        // Stops if saving failed; saveVideoToGallery has already shown the error. Each share
        // inserts a new gallery entry.
        if (uri == null) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the chosen app read access to the MediaStore Uri.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "分享祝福视频"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes only for this request code and only if the cached video still exists.
        if (requestCode == 1002 && pendingShareFile != null && pendingShareFile.exists()) {
            File f = pendingShareFile;
            // Cleared before resuming; shareVideo sets it again only if it has to ask once more.
            pendingShareFile = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareVideo(f);
            } else {
                toast("未授予存储权限，无法分享");
            }
        }
        // A save parked under request code 1003 resumes the same way.
        if (requestCode == 1003 && pendingSaveFile != null && pendingSaveFile.exists()) {
            File f = pendingSaveFile;
            pendingSaveFile = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveVideoToGallery(f);
            } else {
                toast("未授予存储权限，无法保存");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops preview playback so audio does not outlive the screen.
        audioPlayer.stop();
        super.onDestroy();
    }

    // ── Uri 持久授权与文件名交给 ImageTools ──────────
    private void persistUri(Intent data, Uri uri) { ImageTools.persistUri(this, data, uri); }
    /**
     * Both helpers delegate to ImageTools. displayName supplies the music header text and the name
     * of each compressed photo copy.
     */
    private String displayName(Uri uri) { return ImageTools.displayName(this, uri); }

    /**
     * Short toast used for all validation messages and status messages.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ── 小部件工具 ─────────────────────────────────────────────

    private LinearLayout row() {
        // Horizontal row with children centred vertically, used for the header, the caption switch
        // row and the photo actions.
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Bold section heading with extra space above it, separating the five numbered steps.
     */
    private TextView sectionTitle(String s) {
        TextView tv = text(s, 16, AppTheme.brandText());
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(0, dp(18), 0, dp(6));
        return tv;
    }

    /**
     * Small caption-coloured text. It also holds captionHint, which applyCaptionState rewrites.
     */
    private TextView hint(String s) {
        TextView tv = text(s, 12, AppTheme.captionText());
        tv.setPadding(0, 0, 0, dp(4));
        return tv;
    }

    /**
     * Label placed above an input field, with padding above and below.
     */
    private TextView fieldLabel(String s) {
        TextView tv = text(s, 13, AppTheme.labelText());
        tv.setPadding(0, dp(10), 0, dp(4));
        return tv;
    }

    /**
     * setTextSize(float) treats the size as sp, so all sizes passed here scale with the user's
     * font setting.
     */
    private TextView text(String s, float size, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * Single-line field whose LengthFilter caps the input at maxLen characters.
     */
    private EditText input(String hint, int maxLen) {
        EditText et = new EditText(this);
        et.setSingleLine(true);
        et.setHint(hint);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        styleInput(et);
        return et;
    }

    /**
     * Shared look for every input, including the birthday, blessing and caption fields.
     */
    private void styleInput(EditText et) {
        et.setTextSize(15);
        et.setPadding(dp(12), dp(12), dp(12), dp(12));
        et.setBackground(round(AppTheme.inputBg(), 10));
        et.setHintTextColor(AppTheme.captionText());
        et.setTextColor(AppTheme.labelText());
    }

    /**
     * Adds a wrap-content button to parent; used for "add photos".
     */
    private void addButton(LinearLayout parent, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(AppTheme.accent());
        b.setTextSize(14);
        b.setBackground(round(AppTheme.surfaceAlt(), 12));
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        b.setOnClickListener(l);
        parent.addView(b, new LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * One-dp rule with a 16 dp top margin between form sections.
     */
    private View divider() {
        View v = new View(this);
        v.setBackgroundColor(AppTheme.stroke());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.topMargin = dp(16);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Rounded solid background; radius is given in dp and converted here.
     */
    private GradientDrawable round(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    /**
     * Full width and content height (-1 is MATCH_PARENT, -2 is WRAP_CONTENT).
     */
    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Same shape as matchWrap, kept separate for input fields.
     */
    private LinearLayout.LayoutParams inputLp() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: 18 dp at density 2.75 gives
     * 49.5 + 0.5 = 50 px.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
