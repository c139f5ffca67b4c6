/*
 * Builds a birthday video card editor entirely in code and turns the finished form into an MP4.
 * onCreate restores a saved draft into shared fields. It then builds five stacked sections from
 * that draft and wires an audio preview player, whose progress a main-thread Handler polls. Picker
 * results come back through onActivityResult, which updates the image list, the voice URI or the
 * music choice and redraws the matching widgets. Generating validates the form, requires exactly
 * eight images and saves the draft. It then renders on a worker thread while a dialog shows
 * progress and offers cancellation, and the finished file can be saved to the gallery or shared.
 */
package com.evveren.card.cards.birthday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evveren.card.domain.AppTheme;
import com.evveren.card.domain.ImageTools;
import com.evveren.card.domain.MusicLibrary;
import com.evveren.card.media.AudioPlayerController;
import com.evveren.card.media.QrMaker;
import com.evveren.card.media.VideoRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BirthdayCardActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult. onActivityResult tells the pickers apart
     * only by these values, so each must stay distinct.
     */
    private static final int PICK_IMAGES = 11;
    private static final int PICK_VOICE = 12;
    private static final int PICK_MUSIC = 13;
    private static final int PICK_REPLACE_IMAGE = 14;

    /**
     * COLOR_NAMES, COLORS and COLOR_SECONDARY are parallel arrays indexed by selectedTheme.
     * buildThemes lays out exactly eight entries in a 2 by 4 grid, so each array must keep eight
     * entries in the same order.
     */
    private static final String[] COLOR_NAMES = {"樱桃粉", "天空蓝", "中国红", "提夫尼蓝", "牛油果绿", "爱马仕橙", "玫瑰紫", "柠檬黄"};
    private static final String[] COLOR_KEYS = {"pink", "blue", "red", "teal", "green", "orange", "purple", "lemon"};
    private static final int[] COLORS = {-1139545, -10185235, -6148059, -9911623, -8608980, -2204892, -4502693, -10496};
    private static final int[] COLOR_SECONDARY = {-8735, -12490271, -8774122, -12935533, -11306476, -5752048, -7852997, -23296};
    /**
     * Pool that nextBlessing cycles through using blessingCursor.
     */
    private static final String[] BLESSINGS = {
            "成长不期而遇，生日如期而至，愿你遍历山河，仍觉人间值得！",
            "愿你永远璀璨如星，永远明媚如光，永远温暖纯真，生日快乐！",
            "新的一岁，愿你眼里有光，心中有爱，所行皆坦途，所遇皆温柔。",
            "愿所有的美好都如期而至，愿每一天都充满欢笑与惊喜。生日快乐！",
            "岁岁年年，万喜万般宜。愿你新的一岁平安喜乐，得偿所愿。",
            "愿你三冬暖，愿你春不寒；愿你天黑有灯，下雨有伞。生日快乐！",
            "一岁一礼，一寸欢喜。愿你被世界温柔以待，永远自由而热烈。",
            "生日快乐！愿你所念皆星河，所愿皆成真，所行化坦途。"
    };
    /**
     * Asset file names under the recommended folder. chooseRecommendedImages loads the row at
     * recommendedImageGroup, and its toast treats row 0 and any other row as the two groups. Each
     * row has eight names, matching the eight images generate insists on.
     */
    private static final String[][] RECOMMENDED_IMAGE_GROUPS = {
            {"男生-1.jpg", "男生-2.png", "男生-3.jpg", "男生-4.jpg", "男生-5.jpg", "男生-6.jpg", "男生-7.png", "男生-8.jpg"},
            {"女生-1.jpg", "女生-2.jpeg", "女生-3.jpg", "女生-4.png", "女生-5.jpg", "女生-6.jpg", "女生-7.jpeg", "女生-8.jpg"}
    };
    /**
     * Only the length is read. buildUi creates one vertical container per entry, and the fixed
     * indexes 0 to 4 it uses assume exactly five.
     */
    private static final String[] SECTION_NAMES = {"基本信息", "外观", "内容", "音乐", "高级"};

    /**
     * Ordered image URIs, usually the compressed copies returned by ImageTools. The order is both
     * the grid order and the order passed to the renderer, and every path that adds images stops
     * at eight.
     */
    private final List<Uri> images = new ArrayList<>();
    /**
     * Slot waiting for a replacement image from PICK_REPLACE_IMAGE. A value of -1 means none is
     * pending, and it goes back to -1 after a successful replace.
     */
    private int replaceImageIndex = -1;
    /**
     * Draft values filled by restoreDraft before the UI exists. They are stored as strings under
     * name, birthday, sender, blessing, copy0 to copy8, defaults and supplementImages, and buildUi
     * copies them into the widgets.
     */
    private final Map<String, String> fields = new HashMap<>();
    /**
     * The nine caption inputs in creation order. Index i lines up with the defaults array, the
     * copy+i draft key and the image at the same position.
     */
    private final List<EditText> advanced = new ArrayList<>();

    private LinearLayout root, imageStrip, themeGrid;
    private ScrollView scroll;
    private EditText nameInput, birthdayInput, senderInput, blessingInput, pendingError;
    private LinearLayout[] sections;
    /**
     * Index into the colour arrays; it stays 0 when no draft exists.
     */
    private int selectedTheme = 0;
    private CheckBox defaultCopy;
    private CheckBox supplementImages;
    private Uri voiceUri;
    private TextView voiceLabelView;
    private Uri musicUri;
    private TextView musicNameLabel;
    /**
     * Built-in track index for MusicLibrary, or -1 when none is chosen. The pickers and delete
     * actions keep it exclusive with musicUri, so only one music source is active at a time.
     */
    private int selectedMusic = -1;
    /**
     * Position nextRecommendedMusic steps from. chooseRecommendedMusic seeds it from
     * selectedMusic.
     */
    private int musicCursor = -1;
    /**
     * Grows with every nextBlessing step and is reduced modulo the pool size on use, so it can
     * exceed the array length.
     */
    private int blessingCursor = 0;
    private Button playPauseButton;
    private Button generateButton;
    private SeekBar audioProgress;
    private final AudioPlayerController audioPlayer = new AudioPlayerController();
    private final Handler audioHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls the player every 400 ms while it plays and stops rescheduling itself once playback
     * pauses or the source goes away. Every caller removes pending callbacks before posting, so
     * two polling loops never run together.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioPlayer.hasSource() && audioPlayer.isPlaying() && audioProgress != null) {
                audioProgress.setProgress(audioPlayer.position());
                audioHandler.postDelayed(this, 400);
            }
        }
    };

    private int recommendedImageGroup = 0;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        AppTheme.apply(this);
        // The draft must be read before buildUi, because buildUi pre-fills the inputs, the image
        // grid, the voice label and the caption box from fields, images and the restored URIs.
        restoreDraft();
        buildUi();
        // The listener is set after buildUi because its callbacks touch playPauseButton and
        // audioProgress, which buildUi creates.
        audioPlayer.setListener(new AudioPlayerController.Listener() {
            @Override public void onPrepared(int durationMs) {
                // Scales the seek bar to the track length in milliseconds, so the positions
                // progressUpdater posts map directly onto progress values.
                if (audioProgress != null) { audioProgress.setMax(durationMs); audioProgress.setProgress(0); }
                playPauseButton.setText("\u23F8");
                audioHandler.removeCallbacks(progressUpdater);
                audioHandler.post(progressUpdater);
            }
            @Override public void onCompletion() {
                // Resets the button to play and the bar to zero, and ends polling.
                playPauseButton.setText("\u25B6");
                if (audioProgress != null) audioProgress.setProgress(0);
                audioHandler.removeCallbacks(progressUpdater);
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void buildUi(){
        LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL); outer.setBackgroundColor(AppTheme.bg());
        setContentView(outer); AppTheme.applyInsets(outer,0,0);
        scroll=new ScrollView(this); scroll.setFillViewport(true);
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18),dp(12),dp(18),dp(12)); root.setBackgroundColor(AppTheme.bg());
        // The scroll area gets zero height with weight 1, so it takes all remaining space and the
        // generate bar added last to outer stays pinned at the bottom.
        scroll.addView(root); outer.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));

        // 顶栏：左侧返回，居中标题
        LinearLayout header = row();
        TextView back = text("← 返回", 15, AppTheme.accent());
        back.setClickable(true); back.setPadding(dp(4),dp(10),dp(16),dp(10));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ goBack(v); } });
        header.addView(back);
        TextView headerTitle = text("生日贺卡（录音款）", 17, AppTheme.brandText());
        headerTitle.setTypeface(null, Typeface.BOLD); headerTitle.setGravity(Gravity.CENTER);
        header.addView(headerTitle, new LinearLayout.LayoutParams(0,-2,1));
        root.addView(header);

        // Sections go straight into root, so they scroll together under the header in index order.
        sections=new LinearLayout[SECTION_NAMES.length];
        for(int i=0;i<sections.length;i++){
            sections[i]=new LinearLayout(this); sections[i].setOrientation(LinearLayout.VERTICAL); root.addView(sections[i],matchWrap());
        }

        // 基本信息
        LinearLayout s0=sections[0];
        s0.addView(fieldLabel("寿星昵称 *"));
        nameInput=input(nameInput,"输入寿星名字",16); s0.addView(nameInput,inputLp());
        s0.addView(fieldLabel("生日 *"));
        birthdayInput = new EditText(this); birthdayInput.setSingleLine(true); birthdayInput.setHint("点击选择月 / 日"); birthdayInput.setTextSize(15);
        birthdayInput.setPadding(dp(12),dp(12),dp(12),dp(12)); birthdayInput.setBackground(round(AppTheme.inputBg(),10)); birthdayInput.setHintTextColor(AppTheme.captionText()); birthdayInput.setTextColor(AppTheme.labelText());
        // Not focusable, so a tap opens the date picker instead of the keyboard, and the text can
        // only come from formatBirthday.
        birthdayInput.setFocusable(false);
        birthdayInput.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openBirthdayPicker(v); }});
        s0.addView(birthdayInput,inputLp());
        s0.addView(fieldLabel("发送人昵称 *"));
        senderInput=input(senderInput,"你的名字",60); s0.addView(senderInput,inputLp());
        // Restored draft text overrides whatever input() pre-filled. Empty draft values leave the
        // hint showing.
        String rn=fields.get("name"); if(rn!=null&&!rn.isEmpty()) nameInput.setText(rn);
        // 草稿里保存的是格式化后的生日，只取数字
        String rb=fields.get("birthday"); if(rb!=null) rb=rb.replaceAll("[^0-9]",""); if(rb!=null&&rb.length()==4) birthdayInput.setText(formatBirthday(rb));
        String rs=fields.get("sender"); if(rs!=null&&!rs.isEmpty()) senderInput.setText(rs);

        // 外观
        LinearLayout s1=sections[1];
        s1.addView(divider());
        s1.addView(sectionTitle("主题色"));
        // buildThemes fills themeGrid, and it runs again on every theme tap to move the check
        // mark.
        themeGrid=new LinearLayout(this); themeGrid.setOrientation(LinearLayout.VERTICAL); s1.addView(themeGrid,matchWrap()); buildThemes();

        // 内容
        LinearLayout s2=sections[2];
        s2.addView(divider());
        s2.addView(sectionTitle("祝福语"));
        blessingInput=new EditText(this); blessingInput.setHint("请输入祝福语，或点击下方换一条"); blessingInput.setMinLines(3); blessingInput.setTextSize(15);
        blessingInput.setPadding(dp(12),dp(10),dp(12),dp(10)); blessingInput.setBackground(round(AppTheme.inputBg(),10)); blessingInput.setHintTextColor(AppTheme.captionText()); blessingInput.setTextColor(AppTheme.labelText());
        s2.addView(blessingInput,inputLp()); String rbl=fields.get("blessing"); if(rbl!=null&&!rbl.isEmpty()) blessingInput.setText(rbl);
        LinearLayout blessingActions = row();
        addButton(blessingActions, "\uD83D\uDD01 换一条", new View.OnClickListener(){ public void onClick(View v){ nextBlessing(v); }});
        addButton(blessingActions, "\u2715 清空", new View.OnClickListener(){ public void onClick(View v){ clearBlessing(v); }});
        s2.addView(blessingActions);
        s2.addView(sectionTitle("图片（最多 8 张）"));
        imageStrip = new LinearLayout(this); imageStrip.setOrientation(LinearLayout.VERTICAL); s2.addView(imageStrip,matchWrap());
        // 图片操作按钮分 2 行
        LinearLayout photoActions1 = row();
        addButton(photoActions1, "\uD83D\uDCF7 选择本地图片", new View.OnClickListener(){ public void onClick(View v){ pickLocalImages(v); }});
        addButton(photoActions1, "\uD83C\uDF81 使用推荐图片", new View.OnClickListener(){ public void onClick(View v){ useRecommendedImages(v); }});
        s2.addView(photoActions1);
        LinearLayout photoActions2 = row();
        addButton(photoActions2, "\uD83D\uDD04 换一组推荐", new View.OnClickListener(){ public void onClick(View v){ nextRecommendedImageGroup(v); }});
        s2.addView(photoActions2);
        TextView photoTip = text("需选满 8 张照片才能生成（一次最多选 8 张，不会再自动补图）", 12, AppTheme.labelText());
        photoTip.setPadding(0,dp(6),0,0); s2.addView(photoTip);

        // 音乐
        LinearLayout s3=sections[3];
        s3.addView(divider());
        s3.addView(sectionTitle("录音"));
        LinearLayout voiceRow=row();
        addButton(voiceRow,"\uD83C\uDF99 选择录音",new View.OnClickListener(){public void onClick(View v){pickVoice(v);}});
        addButton(voiceRow,"\u25B6 试听",new View.OnClickListener(){public void onClick(View v){previewVoice(v);}});
        addButton(voiceRow,"\uD83D\uDDD1 删除",new View.OnClickListener(){public void onClick(View v){deleteVoice(v);}});
        // The label carries the voiceLabel tag, and refreshLabel updates it through the
        // voiceLabelView field.
        s3.addView(voiceRow); voiceLabelView=label("voiceLabel","未选择录音"); s3.addView(voiceLabelView);
        s3.addView(sectionTitle("背景音乐"));
        musicNameLabel = text("未选择背景音乐", 13, AppTheme.captionText());
        s3.addView(musicNameLabel);
        // 音乐操作按钮分 2 行
        LinearLayout musicRow1 = row();
        addButton(musicRow1, "\uD83C\uDFB5 使用推荐音乐", new View.OnClickListener(){ public void onClick(View v){ useRecommendedMusic(v); }});
        addButton(musicRow1, "\uD83D\uDD00 换一首", new View.OnClickListener(){ public void onClick(View v){ skipToNextMusic(v); }});
        s3.addView(musicRow1);
        LinearLayout musicRow2 = row();
        addButton(musicRow2, "\uD83D\uDCC2 本地音乐", new View.OnClickListener(){ public void onClick(View v){ pickLocalMusic(v); }});
        addButton(musicRow2, "\uD83D\uDDD1 删除", new View.OnClickListener(){ public void onClick(View v){ deleteMusic(v); }});
        s3.addView(musicRow2);
        LinearLayout playbackRow=row();
        playPauseButton=button("\u25B6"); playbackRow.addView(playPauseButton,new LinearLayout.LayoutParams(0,dp(48),1));
        // The play button and the seek bar share the row in a 1 to 3 width ratio.
        audioProgress=new SeekBar(this); playbackRow.addView(audioProgress,new LinearLayout.LayoutParams(0,dp(48),3)); s3.addView(playbackRow);
        playPauseButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ togglePlaybackClicked(v); }});
        audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only drags made by the user seek the player. Progress set by progressUpdater arrives
            // with user false and is ignored, so polling never feeds back into the player.
            public void onProgressChanged(SeekBar b,int p,boolean user){ if(user) audioPlayer.seekTo(p); }
            public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){}});

        // 高级（有已保存的图片配文时展开，否则折叠）
        LinearLayout s4=sections[4];
        s4.addView(divider());
        boolean hasAdvanced = false;
        // Nine matches the number of caption inputs. Any restored copy key opens the advanced box
        // so the restored captions are visible.
        for (int i = 0; i < 9; i++) {
            if (fields.get("copy" + i) != null) { hasAdvanced = true; break; }
        }
        final Button advToggle = button(hasAdvanced ? "高级设置（配文）  \u25B4" : "高级设置（配文）  \u25BE");
        s4.addView(advToggle, matchWrap());
        final LinearLayout advBox = new LinearLayout(this);
        advBox.setOrientation(LinearLayout.VERTICAL);
        advBox.setVisibility(hasAdvanced ? View.VISIBLE : View.GONE);
        s4.addView(advBox, matchWrap());
        advToggle.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            boolean open = advBox.getVisibility() == View.VISIBLE;
            advBox.setVisibility(open ? View.GONE : View.VISIBLE);
            advToggle.setText(open ? "高级设置（配文）  \u25BE" : "高级设置（配文）  \u25B4");
        }});

        advBox.addView(sectionTitle("图片配文"));
        // Starts checked when the draft has no value, because getOrDefault supplies "true".
        defaultCopy=new CheckBox(this); defaultCopy.setText("使用默认文案"); defaultCopy.setChecked(fields.getOrDefault("defaults","true").equals("true")); defaultCopy.setTextColor(AppTheme.labelText()); advBox.addView(defaultCopy);
        String[] defaults={"每一张照片 都是一段温柔时光","蛋糕上的烛光 是岁月赠你的星辰\n许下的愿望 皆然一一实现\n愿未来的每一天都如花般绚烂","愿，你","心之所向，皆有所成","所遇皆欢喜 所求皆如愿","许 个 愿 吧","一岁一程 一程一景\n愿你新岁多喜乐 愿你岁岁常欢愉\n愿岁月温柔待你","愿你所念皆星河 所行皆坦途","愿年年有今日 岁岁有今朝"};
        // Captions 2 and 7 (indexes 1 and 6) are multi-line because their default texts contain
        // line breaks.
        for(int i=0;i<9;i++){ advBox.addView(fieldLabel("图片配文 "+(i+1))); EditText e=new EditText(this); e.setSingleLine(i!=1&&i!=6); e.setHint("请输入祝福语"+(i+1)); e.setTextSize(15); e.setPadding(dp(12),dp(10),dp(12),dp(10)); e.setBackground(round(AppTheme.inputBg(),10)); e.setHintTextColor(AppTheme.captionText()); e.setTextColor(AppTheme.labelText());
            String restored=fields.get("copy"+i);
            // A restored caption wins. Otherwise the default text fills in when the box is
            // checked, and the field starts empty when it is not.
            if(restored!=null&&!restored.trim().isEmpty()) e.setText(restored); else e.setText(defaultCopy.isChecked()?defaults[i]:"");
            advanced.add(e); advBox.addView(e,inputLp()); }
        // Toggling the box rewrites all nine fields, replacing any edited caption with the default
        // or with empty text.
        defaultCopy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){ public void onCheckedChanged(CompoundButton b,boolean c){
            onDefaultCopyChanged(defaults, b, c);
        }});

        // 底部常驻生成按钮
        LinearLayout bottomBar=new LinearLayout(this); bottomBar.setOrientation(LinearLayout.HORIZONTAL); bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(dp(14),dp(10),dp(14),dp(10)); bottomBar.setBackgroundColor(AppTheme.surface());
        generateButton = button("\uD83C\uDFAC 生成视频"); generateButton.setTextColor(Color.WHITE); generateButton.setTextSize(16);
        generateButton.setTypeface(null, Typeface.BOLD); generateButton.setBackground(round(AppTheme.accent(),14));
        // 预览按钮在生成按钮左侧，生成按钮占满剩余宽度
        Button previewButton = button("\uD83D\uDC40 预览"); previewButton.setTextSize(15);
        LinearLayout.LayoutParams previewLp=new LinearLayout.LayoutParams(-2,dp(52)); previewLp.rightMargin=dp(10); bottomBar.addView(previewButton,previewLp);
        previewButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ onPreviewClicked(v); }});
        bottomBar.addView(generateButton,new LinearLayout.LayoutParams(-1,dp(52)));
        generateButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ onGenerateClicked(v); }});
        outer.addView(bottomBar,new LinearLayout.LayoutParams(-1,-2));

        // Final sync after every widget exists: draws the restored images and shows the names of
        // the restored voice and music.
        refreshImages(); refreshLabel("voiceLabel", voiceUri==null?"未选择录音":displayName(voiceUri)); refreshMusicLabel();
    }

    void goBack(View v){ finish(); }
    void openBirthdayPicker(View v){ showBirthdayPicker(); }
    /**
     * Advances the cursor at most once per pool entry and shows the first blessing that differs
     * from the current text. For example, with cursor 0 and BLESSINGS[0] already in the box, index
     * 0 is skipped, index 1 is shown and the cursor ends at 2.
     */
    void nextBlessing(View v){ String current=value(blessingInput); for(int i=0;i<BLESSINGS.length;i++){ String next=BLESSINGS[blessingCursor++%BLESSINGS.length]; if(!next.equals(current)){ blessingInput.setText(next); return; }}}
    void clearBlessing(View v){ blessingInput.setText(""); }
    void pickLocalImages(View v){ pickImages(); }
    void useRecommendedImages(View v){ chooseRecommendedImages(); }
    /**
     * Wraps the group index, for example (1 + 1) mod 2 = 0, then reloads, which replaces all
     * current images.
     */
    void nextRecommendedImageGroup(View v){ recommendedImageGroup=(recommendedImageGroup+1)%RECOMMENDED_IMAGE_GROUPS.length; chooseRecommendedImages(); }
    void pickVoice(View v){ pickAudio(PICK_VOICE); }
    void previewVoice(View v){ playAudio(voiceUri); }
    /**
     * Stops playback first because the voice may be the source currently playing.
     */
    void deleteVoice(View v){ stopPlayer(); voiceUri=null; refreshLabel("voiceLabel", "未选择录音"); }
    void useRecommendedMusic(View v){ chooseRecommendedMusic(); }
    void skipToNextMusic(View v){ nextRecommendedMusic(); }
    void pickLocalMusic(View v){ pickAudio(PICK_MUSIC); }
    /**
     * Clears both music sources so refreshMusicLabel falls through to the "no music" text.
     */
    void deleteMusic(View v){ stopPlayer(); musicUri=null; selectedMusic=-1; refreshMusicLabel(); }
    void togglePlaybackClicked(View v){ togglePlayback(); }
    /**
     * Relies on advanced and defaults both holding nine entries in the same order.
     */
    void onDefaultCopyChanged(String[] defaults, CompoundButton button, boolean checked){ for(int i=0;i<advanced.size();i++) advanced.get(i).setText(checked?defaults[i]:""); }
    void onGenerateClicked(View v){ generate(); }
    /**
     * Saves the draft first, as the preview dialog's title says.
     */
    void onPreviewClicked(View v){ saveDraft(); showLocalPreview(); }

    // ---------- 外观 ----------
    private View divider(){ View v=new View(this); v.setBackground(round(AppTheme.stroke(),1)); LinearLayout.LayoutParams lp=matchWrap(); lp.topMargin=dp(14); lp.bottomMargin=dp(2); lp.height=Math.max(1,dp(1)); v.setLayoutParams(lp); return v; }
    private TextView sectionTitle(String t){ TextView v=text(t,16,AppTheme.titleText()); v.setTypeface(null,Typeface.BOLD); v.setPadding(0,dp(10),0,dp(5)); return v; }
    private TextView fieldLabel(String t){ TextView v=text(t,14,AppTheme.labelText()); v.setPadding(0,dp(4),0,dp(2)); return v; }

    /**
     * Creates a styled single-line input, or restyles the one passed in when it is not null. The
     * name's length limit is checked later in validate.
     */
    private EditText input(EditText reuse, String hint, int max){ EditText e=reuse==null?new EditText(this):reuse; e.setSingleLine(true); e.setHint(hint); e.setTextSize(15); e.setPadding(dp(12),dp(12),dp(12),dp(12)); e.setBackground(round(AppTheme.inputBg(),10)); e.setHintTextColor(AppTheme.captionText()); e.setTextColor(AppTheme.labelText()); String saved=fields.get(hint); if(saved!=null)e.setText(saved); return e; }
    private LinearLayout.LayoutParams inputLp(){ LinearLayout.LayoutParams lp=matchWrap(); lp.bottomMargin=dp(8); return lp; }
    /**
     * Builds two rows of four swatches, where i = r*4 + c covers 0 to 7, and puts the check mark
     * on the swatch equal to selectedTheme. A 40 dp radius on a 38 dp square draws each swatch as
     * a circle.
     */
    private void buildThemes(){ themeGrid.removeAllViews(); for(int r=0;r<2;r++){ LinearLayout row=row(); for(int c=0;c<4;c++){ final int i=r*4+c; LinearLayout item=new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); final TextView dot=new TextView(this); dot.setText(i==selectedTheme?"\u2713":""); dot.setTextColor(Color.WHITE); dot.setGravity(Gravity.CENTER); dot.setBackground(round(COLORS[i],40)); item.addView(dot,new LinearLayout.LayoutParams(dp(38),dp(38))); TextView caption=text(COLOR_NAMES[i],11,AppTheme.labelText()); item.addView(caption); item.setPadding(dp(3),dp(6),dp(3),dp(6)); item.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ selectTheme(i, v); }}); row.addView(item,new LinearLayout.LayoutParams(0,-2,1)); } themeGrid.addView(row);} }
    /**
     * Rebuilding the whole grid is how the check mark moves to the newly chosen swatch.
     */
    void selectTheme(int i, View v){ selectedTheme=i; buildThemes();}
    private TextView text(String value,int size,int color){ TextView t=new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); return t; }
    private LinearLayout row(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private Button button(String value){ Button b=new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(AppTheme.labelText()); b.setBackground(round(AppTheme.buttonBg(),10)); return b; }
    /**
     * Zero width with equal weight makes all buttons in a row share its width evenly.
     */
    private void addButton(LinearLayout target,String label,View.OnClickListener action){ Button b=button(label); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1); lp.setMargins(dp(3),dp(4),dp(3),dp(4)); target.addView(b,lp); b.setOnClickListener(action); }
    private TextView label(String id,String value){ TextView t=text(value,13,AppTheme.captionText()); t.setTag(id); return t; }
    /**
     * Only the voiceLabel tag is handled; any other tag does nothing.
     */
    private void refreshLabel(String tag,String value){ if("voiceLabel".equals(tag) && voiceLabelView!=null){ voiceLabelView.setText(value); return; } }
    /**
     * Every rounded background also gets a 1 dp stroke in the theme stroke colour.
     */
    private GradientDrawable round(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); d.setStroke(dp(1),AppTheme.stroke()); return d; }
    private LinearLayout.LayoutParams matchWrap(){ return new LinearLayout.LayoutParams(-1,-2); }
    /**
     * Converts dp to pixels with rounding; for example, density 2.75 and 18 dp gives 49.5 + 0.5 =
     * 50 px.
     */
    private int dp(float n){ return (int)(getResources().getDisplayMetrics().density*n+.5f); }

    /**
     * Opens on today's date. onBirthdaySet discards the chosen year, so only month and day matter.
     */
    private void showBirthdayPicker() {
        final Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int day) {
                onBirthdaySet(view, year, month, day);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("选择生日月日");
        dialog.show();
    }

    void onBirthdaySet(DatePicker view, int year, int month, int day){
        // DatePicker months are zero-based, hence month+1. Picking 5 March gives month 2, then
        // "0305", then "03 月 05 日".
        birthdayInput.setText(formatBirthday(String.format(Locale.US, "%02d%02d", month+1, day)));
    }

    /**
     * Returns an empty string for null or for fewer than four characters. Otherwise it splits
     * after the second character, so "0305" becomes "03 月 05 日".
     */
    private String formatBirthday(String mmdd){ String v=mmdd==null?"":mmdd; if(v.length()<4) return ""; return v.substring(0,2)+" \u6708 "+v.substring(2)+" \u65E5"; }

    // ---------- 图片 ----------
    private void pickImages(){
        // Counts the slots left out of eight. The Android 13+ photo picker is capped at this
        // count, but at least 2 (it cancels a cap of 1); the older document picker has no cap.
        // onActivityResult trims either result.
        int room=8-images.size();
        if(room<=0){toast("已经选满 8 张了");return;}
        Intent intent;
        if(Build.VERSION.SDK_INT>=33){
            intent=new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.max(2, room));
        } else {
            intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        }
        // The persistable grant flags let persistUri keep long-term access to the picked URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent,PICK_IMAGES);
    }
    /**
     * Remembers which slot to replace because the result arrives later in onActivityResult.
     * Out-of-range indexes are ignored.
     */
    private void replaceImage(int index){
        if(index<0||index>=images.size()) return;
        replaceImageIndex=index;
        Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, PICK_REPLACE_IMAGE);
    }
    private void pickAudio(int request){ Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("audio/*"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); startActivityForResult(i,request); }
    /**
     * Cancelled pickers and empty results are dropped before dispatching on the request code.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(result!=RESULT_OK||data==null) return;
        // Multi-select results arrive as ClipData and single picks as getData. Both paths stop
        // adding once the list holds eight, then redraw the grid.
        if(request==PICK_IMAGES){ if(data.getClipData()!=null){ ClipData clip=data.getClipData(); for(int i=0;i<clip.getItemCount()&&images.size()<8;i++) addImage(clip.getItemAt(i).getUri(),data); } else if(data.getData()!=null && images.size()<8){ addImage(data.getData(),data); } refreshImages(); }
        else if(request==PICK_REPLACE_IMAGE){ if(data.getData()!=null&&replaceImageIndex>=0&&replaceImageIndex<images.size()){ persistUri(data,data.getData()); Uri compressed=compressPickedImage(data.getData()); images.set(replaceImageIndex,compressed); replaceImageIndex=-1; refreshImages(); } }
        else if(request==PICK_VOICE){
            // 62914560 bytes is 60 × 1024 × 1024, the 60 MB limit named in the toast. A larger
            // file is rejected before the current voice is touched.
            long voiceBytes = selectedFileSize(data.getData());
            if(voiceBytes > 62914560L){ toast("录音文件不能超过 60 MB"); return; }
            // stopPlayer runs before the URI changes so a preview of the old file does not keep
            // playing.
            stopPlayer(); voiceUri=data.getData(); persistUri(data, voiceUri); refreshLabel("voiceLabel", displayName(voiceUri));
        } else if(request==PICK_MUSIC){
            long musicBytes = selectedFileSize(data.getData());
            if(musicBytes > 62914560L){ toast("音乐文件不能超过 60 MB"); return; }
            // Choosing a local file clears selectedMusic, so the local URI becomes the music
            // source.
            stopPlayer(); musicUri=data.getData(); selectedMusic=-1; persistUri(data, musicUri); refreshMusicLabel(); }
    }
    /**
     * Replaces the current images with one group, compressing each asset through ImageTools. An
     * asset that fails to open or compress is skipped silently, which can leave fewer than eight
     * images; generate then refuses to render.
     */
    private void chooseRecommendedImages(){
        String[] group=RECOMMENDED_IMAGE_GROUPS[recommendedImageGroup];
        images.clear();
        for(String name:group) try(InputStream in=getAssets().open("recommended/"+name)){
            Uri compressed=copyCompressedImage(in,name);
            if(compressed!=null) images.add(compressed);
        }catch(Exception ignored){}
        refreshImages(); toast(recommendedImageGroup==0?"已载入男生推荐图片":"已载入女生推荐图片");
    }
    private Uri copyCompressedImage(InputStream input,String fileName) throws Exception { return ImageTools.copyCompressedImage(this,input,fileName); }
    /**
     * Falls back to the original URI when reading or compressing fails, so the image is kept
     * uncompressed rather than lost. The stream is closed in finally because it is opened here.
     */
    private Uri compressPickedImage(Uri uri){ InputStream in=null; try{ in=getContentResolver().openInputStream(uri); return copyCompressedImage(in,displayName(uri)); } catch(Exception e){ return uri; } finally { if(in!=null) try{in.close();}catch(Exception ignored){} } }
    /**
     * Grants are persisted for the source URI before compressing. The compressed result is added
     * only if an equal URI is not already in the list.
     */
    private void addImage(Uri uri,Intent data){ persistUri(data,uri); Uri compressed=compressPickedImage(uri); if(!images.contains(compressed)) images.add(compressed); }
    private void persistUri(Intent data,Uri uri){ ImageTools.persistUri(this,data,uri); }
    private long selectedFileSize(Uri uri){ return ImageTools.fileSize(this,uri); }
    private String displayName(Uri uri) { return ImageTools.displayName(this,uri); }
    /**
     * Rebuilds the whole grid from images on every change, so the index captured by each cell's
     * listeners always matches the item's current position.
     */
    private void refreshImages(){
        if(imageStrip==null) return;
        imageStrip.removeAllViews();
        LinearLayout gridRow=null;
        // 预览网格：2 列并排，每格带顺序号与操作
        for(int i=0;i<images.size();i++){
            final int index=i;
            // Starts a new row at every even index, which gives two cells per row.
            if(i%2==0){ gridRow=row(); imageStrip.addView(gridRow); }
            LinearLayout cell=new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setPadding(dp(5),dp(5),dp(5),dp(5));
            cell.setBackground(round(AppTheme.surface(),8)); cell.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ replaceImage(index); }});
            ImageView thumb=new ImageView(this); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // If the image cannot be opened or decoded, the cell simply shows no thumbnail.
            try(InputStream in=getContentResolver().openInputStream(images.get(i))){ thumb.setImageBitmap(BitmapFactory.decodeStream(in)); }catch(Exception ignored){}
            cell.addView(thumb,new LinearLayout.LayoutParams(-1,dp(110)));
            TextView cap=text((i+1)+". "+displayName(images.get(i)),11,AppTheme.labelText()); cap.setMaxLines(1); cap.setGravity(Gravity.CENTER_VERTICAL); cell.addView(cap,matchWrap());
            LinearLayout ops=row();
            Button replace=smallOpButton("\uD83D\uDD04"); replace.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ replaceImage(index); }}); ops.addView(replace,new LinearLayout.LayoutParams(0,dp(40),1));
            Button up=smallOpButton("\u25B2"); up.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ moveImageUp(index,v); }}); ops.addView(up,new LinearLayout.LayoutParams(0,dp(40),1));
            Button down=smallOpButton("\u25BC"); down.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ moveImageDown(index,v); }}); ops.addView(down,new LinearLayout.LayoutParams(0,dp(40),1));
            Button remove=smallOpButton("\uD83D\uDDD1"); remove.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ removeImageAt(index,v); }}); ops.addView(remove,new LinearLayout.LayoutParams(0,dp(40),1));
            cell.addView(ops,matchWrap());
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(dp(3),dp(3),dp(3),dp(3)); gridRow.addView(cell,lp);
        }
        // An odd count gets an empty weighted spacer so the last cell keeps half the row width
        // instead of stretching across it.
        if(images.size()%2==1 && gridRow!=null){ gridRow.addView(new View(this),new LinearLayout.LayoutParams(0,1,1)); }
        if(images.isEmpty()){ TextView empty=text("尚未添加图片，可使用推荐图片或选择本地图片",13,AppTheme.captionText()); empty.setPadding(0,dp(10),0,dp(10)); imageStrip.addView(empty,matchWrap()); }
    }
    /**
     * The bounds checks here and in reorderImage make "up" on the first cell and "down" on the
     * last cell do nothing.
     */
    void moveImageUp(int index,View v){ if(index>0) reorderImage(index,index-1); }
    void moveImageDown(int index,View v){ if(index<images.size()-1) reorderImage(index,index+1); }
    /**
     * This is safe only because the grid is rebuilt after every removal, which keeps the captured
     * indexes current.
     */
    void removeImageAt(int index,View v){ images.remove(index); refreshImages(); }
    private Button smallOpButton(String label){ Button b=button(label); b.setTextSize(13); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(40),1); lp.setMargins(dp(2),0,dp(2),0); b.setLayoutParams(lp); return b; }
    /**
     * Removes the item, then reinserts it at the target. Moving down still lands exactly one step
     * further: moving index 2 to 3 in [a,b,c,d] gives [a,b,d] and then [a,b,d,c].
     */
    private void reorderImage(int from,int to){ if(from<0||to<0||from>=images.size()||to>=images.size()||from==to)return; Uri item=images.remove(from); images.add(to,item); refreshImages(); }
    private void moveImage(int index,int delta){ int target=index+delta; if(target<0||target>=images.size()) return; Uri item=images.remove(index); images.add(target,item); refreshImages(); }

    // ---------- 音乐 ----------
    private void playSelectedMusic(){ String file=MusicLibrary.fileOf(selectedMusic); if(file!=null){ stopPlayer(); audioPlayer.playAsset(this,"music/"+file); toast("正在准备："+MusicLibrary.nameOf(selectedMusic)); return; } playAudio(musicUri); }
    /**
     * Keeps an existing built-in choice or starts at index 0, and drops any local music URI.
     */
    private void chooseRecommendedMusic(){ if(MusicLibrary.size()==0) return; stopPlayer(); if(selectedMusic<0) selectedMusic=0; musicUri=null; musicCursor=selectedMusic; refreshMusicLabel(); }
    /**
     * Advances from musicCursor with MusicLibrary.next and makes that track the selection.
     */
    private void nextRecommendedMusic(){ if(MusicLibrary.size()==0) return; stopPlayer(); musicCursor=MusicLibrary.next(musicCursor); selectedMusic=musicCursor; musicUri=null; refreshMusicLabel(); }
    private void refreshMusicLabel(){
        if(musicNameLabel==null) return;
        // The built-in name takes precedence, then the local file name, then the "no music" text.
        String name=MusicLibrary.nameOf(selectedMusic);
        if(name!=null)musicNameLabel.setText("已选择："+name);
        else if(musicUri!=null)musicNameLabel.setText("已选择："+displayName(musicUri));
        else musicNameLabel.setText("未选择背景音乐");
    }

    /**
     * Stops current playback before loading the new URI. Loading is asynchronous, and onPrepared
     * later switches the button and starts polling.
     */
    private void playAudio(Uri uri){ if(uri==null){ toast("请先选择音频"); return; } stopPlayer(); audioPlayer.playUri(this, uri); toast("正在准备试听"); }
    /**
     * With nothing loaded, picks a source in the order built-in music, local music, voice. Once
     * something is loaded, toggle flips play and pause, and polling restarts only when playback is
     * now running. A false return from toggle is reported as a player error.
     */
    private void togglePlayback(){ if(!audioPlayer.hasSource()){ if(selectedMusic>=0){playSelectedMusic();return;} Uri uri=musicUri!=null?musicUri:voiceUri; if(uri==null){toast("请先选择音频");return;} playAudio(uri); return; } if(audioPlayer.toggle()){ playPauseButton.setText(audioPlayer.isPlaying()?"\u23F8":"\u25B6"); audioHandler.removeCallbacks(progressUpdater); if(audioPlayer.isPlaying()) audioHandler.post(progressUpdater); return; } toast("播放器状态异常"); }
    /**
     * Clears polling first so no posted update runs against a stopped player, then resets the
     * button and bar. The null checks allow calls before buildUi has run.
     */
    private void stopPlayer(){ audioHandler.removeCallbacks(progressUpdater); audioPlayer.stop(); if(playPauseButton!=null)playPauseButton.setText("\u25B6"); if(audioProgress!=null)audioProgress.setProgress(0); }

    // ---------- 草稿 ----------
    private void saveDraft(){ try{ JSONObject j=new JSONObject(); j.put("name",value(nameInput)); j.put("birthday",value(birthdayInput)); j.put("sender",value(senderInput)); j.put("blessing",value(blessingInput)); j.put("theme",selectedTheme); j.put("voice",voiceUri==null?"":voiceUri.toString()); j.put("music",musicUri==null?"":musicUri.toString()); j.put("selectedMusic",selectedMusic); j.put("blessingCursor",blessingCursor); j.put("recommendedImageGroup",recommendedImageGroup); j.put("supplementImages", supplementImages!=null&&supplementImages.isChecked()); JSONArray imgs=new JSONArray(); for(Uri u:images)imgs.put(u.toString()); j.put("images",imgs); JSONArray copy=new JSONArray(); for(EditText e:advanced)copy.put(value(e)); j.put("copy",copy); j.put("defaults",defaultCopy.isChecked()); getSharedPreferences("card",MODE_PRIVATE).edit().putString("draft",j.toString()).apply(); }catch(Exception e){ toast("保存草稿失败"); } }
    /**
     * Missing keys fall back to defaults through optX. Images are capped at eight and captions at
     * nine, and blank captions are left out of fields so the defaults can fill in. Any parse
     * failure is swallowed, which can leave the draft partly applied.
     */
    private void restoreDraft(){ try{ String raw=getSharedPreferences("card",MODE_PRIVATE).getString("draft",""); if(raw.isEmpty()) return; JSONObject j=new JSONObject(raw); for(String key:new String[]{"name","birthday","sender","blessing"})fields.put(key,j.optString(key,"")); selectedTheme=j.optInt("theme",0); String voice=j.optString("voice",""); if(!voice.isEmpty()) voiceUri=Uri.parse(voice); String music=j.optString("music",""); if(!music.isEmpty()) musicUri=Uri.parse(music); selectedMusic=j.optInt("selectedMusic",-1); blessingCursor=j.optInt("blessingCursor",0); recommendedImageGroup=j.optInt("recommendedImageGroup",0); fields.put("supplementImages", String.valueOf(j.optBoolean("supplementImages",true))); JSONArray imgs=j.optJSONArray("images"); if(imgs!=null) for(int i=0;i<imgs.length()&&i<8;i++) images.add(Uri.parse(imgs.optString(i))); JSONArray copy=j.optJSONArray("copy"); if(copy!=null) for(int i=0;i<copy.length()&&i<9;i++){ String text=copy.optString(i,""); if(text!=null&&!text.trim().isEmpty()) fields.put("copy"+i,text); } fields.put("defaults",String.valueOf(j.optBoolean("defaults",true))); }catch(Exception ignored){} }
    /**
     * Returns trimmed text, or an empty string for a null widget, so whitespace-only input counts
     * as empty.
     */
    private String value(EditText e){ return e==null?"":e.getText().toString().trim(); }
    public void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }

    /**
     * Returns the first error message, or null when the form passes; fail focuses the offending
     * field and scrolls to it.
     */
    private String validate(){
        int section=0;
        if(value(nameInput).isEmpty()){ return fail(nameInput, section, "请填写寿星昵称"); }
        // The limit counts UTF-16 chars of the trimmed name.
        if(value(nameInput).length()>16){ return fail(nameInput, section, "寿星昵称最多 16 个字符"); }
        if(value(senderInput).isEmpty()){ return fail(senderInput, section, "请填写发送人昵称"); }
        String digits=value(birthdayInput).replaceAll("[^0-9]","");
        // Pads a three-digit value, for example "315" becomes "0315" (15 March).
        if(digits.length()==3) digits="0"+digits;
        if(digits.length()!=4){ return fail(birthdayInput, section, "请选择生日月日"); }
        int month=Integer.parseInt(digits.substring(0,2));
        int day=Integer.parseInt(digits.substring(2));
        Calendar c=Calendar.getInstance();
        // Non-lenient mode makes getTime throw for an impossible date instead of rolling it over,
        // so "0230" (30 February) fails. 2000 is a leap year, so "0229" passes.
        c.setLenient(false);
        try{
            c.set(2000, month-1, day, 0, 0, 0);
            c.getTime();
        }catch(Exception e){
            return fail(birthdayInput, section, "生日日期不正确");
        }
        return null;
    }
    /**
     * The scroll is posted so it runs after the current layout pass.
     */
    private String fail(EditText field,int section,String message){ pendingError=field; scroll.post(new Runnable(){ public void run(){ scrollToField(field); }}); field.requestFocus(); return message; }
    /**
     * Leaves 80 dp of room above the field and clamps at zero.
     */
    void scrollToField(EditText field){ scroll.smoothScrollTo(0, Math.max(0, field.getTop()-dp(80))); }

    // ---------- 视频贺卡渲染 ----------
    private void generate(){
        String error=validate();
        if(error!=null){ toast(error); return; }
        // Rendering needs exactly eight images. Otherwise it scrolls to the content section that
        // holds the image grid.
        if(images.size()!=8){ toast("请选满 8 张照片（当前 "+images.size()+" 张）"); scroll.smoothScrollTo(0,Math.max(0,sections[2].getTop()-dp(70))); return; }
        // The draft is saved before rendering, so the form survives even if the render fails.
        saveDraft();
        startVideoRender();
    }

    private void startVideoRender(){
        if (images.isEmpty()) { toast("请至少选择 1 张图片"); return; }
        final VideoRenderer.Config cfg = new VideoRenderer.Config();
        cfg.name = value(nameInput);
        String digits = value(birthdayInput).replaceAll("[^0-9]", "");
        // Reformats from the digits so the renderer gets the "MM 月 DD 日" form.
        cfg.birthday = formatBirthday(digits);
        cfg.sender = value(senderInput);
        // An empty blessing is replaced by 生日快乐.
        cfg.blessing = value(blessingInput).isEmpty() ? "生日快乐" : value(blessingInput);
        cfg.themeColor = COLORS[selectedTheme];
        cfg.themeSecondary = COLOR_SECONDARY[selectedTheme];
        // 降采样解码图片，避免 OOM
        for (int i = 0; i < images.size() && i < 8; i++) {
            Bitmap bmp = VideoRenderer.decodeScaled(this, images.get(i), 1200);
            if (bmp != null) cfg.images.add(bmp);
        }
        if (cfg.images.isEmpty()) { toast("图片读取失败，无法生成视频"); return; }
        // Captions pair with the decoded images by index, so there are never more captions than
        // images.
        for (int i = 0; i < advanced.size() && i < cfg.images.size(); i++) {
            cfg.captions.add(value(advanced.get(i)));
        }
        // 音频：录音 > 用户本地音乐 > 内置音乐 > 静音
        if (voiceUri != null) cfg.audioSource = voiceUri.toString();
        else if (musicUri != null) cfg.audioSource = musicUri.toString();
        else if (selectedMusic >= 0 && MusicLibrary.fileOf(selectedMusic) != null) cfg.audioSource = "asset:music/" + MusicLibrary.fileOf(selectedMusic);
        // 输出文件
        final File outFile = new File(getCacheDir(), "card_" + System.currentTimeMillis() + ".mp4");
        // 进度弹窗
        final boolean[] cancelled = {false};
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(8));
        TextView status = text("准备渲染…", 14, AppTheme.labelText());
        box.addView(status);
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        box.addView(bar, matchWrap());
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        dialogHolder[0] = new AlertDialog.Builder(this).setTitle("生成贺卡视频").setView(box)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { cancelled[0] = true; }
                }).setCancelable(false).show();
        final Handler ui = new Handler(getMainLooper());
        // Rendering runs off the main thread, and every UI change it makes goes through the ui
        // Handler.
        new Thread(new Runnable() {
            public void run() {
                renderVideoInBackground(cfg, outFile, ui, dialogHolder, bar, status, cancelled);
            }
        }, "video-render").start();
    }

    /**
     * Success and failure are both posted back to the main thread. The finally block recycles the
     * decoded bitmaps on this thread once render returns or throws.
     */
    void renderVideoInBackground(VideoRenderer.Config cfg, final File outFile, final Handler ui, final AlertDialog[] dialogHolder,
                                 final ProgressBar bar, final TextView status, final boolean[] cancelled) {
        try {
            VideoRenderer.Progress progress = new RenderProgress(ui, dialogHolder, bar, status, cancelled);
            final VideoRenderer.Result result = VideoRenderer.render(this, cfg, outFile, progress);
            ui.post(new Runnable() { public void run() { onRenderSucceeded(outFile, dialogHolder, cancelled, result); } });
        } catch (final Exception e) {
            // A failure whose message is exactly 已取消 is reported as a cancellation rather than as
            // an error.
            final String msg = "已取消".equals(e.getMessage()) ? "已取消生成" : "生成失败：" + e.getMessage();
            ui.post(new Runnable() { public void run() { onRenderFailed(outFile, dialogHolder, msg); } });
        } finally {
            for (Bitmap b : cfg.images) { try { b.recycle(); } catch (Exception ignored) {} }
        }
    }

    void onRenderSucceeded(File outFile, AlertDialog[] dialogHolder, boolean[] cancelled, VideoRenderer.Result result){
        // If the activity is gone there is no UI to show the result in, so the output file is
        // removed.
        if (isDestroyed() || isFinishing()) { outFile.delete(); return; }
        if (dialogHolder[0].isShowing()) dialogHolder[0].dismiss();
        // If cancel was pressed after rendering had already finished, the file is still discarded.
        if (cancelled[0]) { outFile.delete(); return; }
        showVideoResult(result);
    }

    void onRenderFailed(File outFile, AlertDialog[] dialogHolder, String message){
        if (isDestroyed() || isFinishing()) { outFile.delete(); return; }
        if (dialogHolder[0].isShowing()) dialogHolder[0].dismiss();
        outFile.delete();
        toast(message);
    }

    /**
     * Bridges renderer callbacks to the dialog. Progress is posted to the main thread and applied
     * only while the dialog is still showing, and the renderer polls cancelled.
     */
    class RenderProgress implements VideoRenderer.Progress {
        final Handler ui; final AlertDialog[] dialogHolder; final ProgressBar bar; final TextView status; final boolean[] cancelled;
        RenderProgress(Handler ui, AlertDialog[] dialogHolder, ProgressBar bar, TextView status, boolean[] cancelled) {
            this.ui = ui; this.dialogHolder = dialogHolder; this.bar = bar; this.status = status; this.cancelled = cancelled;
        }
        public void onProgress(final int percent) {
            ui.post(new Runnable() {
                public void run() {
                    if (dialogHolder[0].isShowing()) { bar.setProgress(percent); status.setText("渲染中 " + percent + "%"); }
                }
            });
        }
        public boolean cancelled() { return cancelled[0]; }
    }

    private void showVideoResult(VideoRenderer.Result result){
        Bitmap thumb=null;
        // getFrameAtTime takes microseconds, so the thumbnail comes from 0.5 s into the video. Any
        // failure simply leaves no thumbnail.
        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
        try { mmr.setDataSource(result.file.getAbsolutePath()); thumb=mmr.getFrameAtTime(500000L); } catch (Exception ignored) {} finally { try { mmr.release(); } catch (Exception ignored) {} }
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),dp(12),dp(16),dp(4));
        if(thumb!=null){ ImageView thumbView=new ImageView(this); thumbView.setImageBitmap(thumb); thumbView.setAdjustViewBounds(true); box.addView(thumbView,new LinearLayout.LayoutParams(-1,dp(220))); }
        // Seconds use integer division, so 15900 ms shows as 15. Size is bytes divided by 1024²,
        // so 10485760 bytes shows as 10.0 MB.
        TextView summary=text(String.format(Locale.US,"竖版 1080P · %d 秒 · %.1f MB",result.durationMs/1000,result.file.length()/(1024.0*1024)),13,AppTheme.captionText());
        box.addView(summary);
        // A non-null audioNote is shown as the reason the audio was dropped.
        if(result.audioNote!=null){ TextView note=text("背景音乐加载失败，已按静音生成："+result.audioNote,12,-5222320); box.addView(note); }
        new AlertDialog.Builder(this).setTitle("贺卡视频已生成 \uD83C\uDFAC").setView(box)
                .setNegativeButton("\uD83D\uDCBE 保存到相册", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ onSaveToGalleryClicked(result,d,w); }})
                .setNeutralButton("\uD83D\uDCE4 分享", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ onShareVideoClicked(result,d,w); }})
                .show();
    }
    void onSaveToGalleryClicked(VideoRenderer.Result result, DialogInterface d, int w){
        // Android 9 及以下写入公共相册需要存储权限：与分享一样先申请，授权后再保存
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingSaveFile = result.file;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
            return;
        }
        saveVideoToGallery(result.file);
    }
    void onShareVideoClicked(VideoRenderer.Result result, DialogInterface d, int w){ shareVideo(result.file); }

    /**
     * Copies the rendered file into the MediaStore video collection and returns the new URI, or
     * null after a failure toast. On API 29+ the row is marked pending while it is written, so
     * other apps do not read a half-written file.
     */
    private Uri saveVideoToGallery(File file) {
        InputStream in=null; OutputStream out=null;
        try {
            ContentValues values=new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME,"生日贺卡-"+System.currentTimeMillis()+".mp4");
            values.put(MediaStore.Video.Media.MIME_TYPE,"video/mp4");
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/奶糖小屋");
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            }
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("无法创建视频文件");
            in = new FileInputStream(file);
            out = getContentResolver().openOutputStream(uri);
            if (out == null) throw new IllegalStateException("视频写入失败");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            // Below API 29 it asks the media scanner to index the file; on 29+ clearing IS_PENDING
            // publishes it.
            if (Build.VERSION.SDK_INT < 29) {
                // The scanner takes the file path, which the row's DATA column holds.
                String path = uri.getPath();
                Cursor c = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
                if (c != null) { if (c.moveToFirst() && !c.isNull(0)) path = c.getString(0); c.close(); }
                MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"video/mp4"}, null);
            } else {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            }
            toast("已保存到相册：电影/奶糖小屋");
            return uri;
        } catch (Exception e) {
            toast("保存失败：" + e.getMessage());
            return null;
        } finally {
            // The streams are closed in finally whether or not the copy succeeded.
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Shares the MediaStore copy rather than the cache file, so the receiving app reads a gallery
     * URI under a read grant.
     */
    private void shareVideo(File file) {
        // Android 9 及以下写入公共相册需要存储权限，先申请，授权后再分享
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The file is parked here until the permission answer arrives in
            // onRequestPermissionsResult.
            pendingShareFile = file;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }
        // 先保存到相册，再分享同一资源
        Uri savedUri = saveVideoToGallery(file);
        // A save failure has already shown a toast, so sharing just stops.
        if (savedUri == null) return;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("video/mp4");
        i.putExtra(Intent.EXTRA_STREAM, savedUri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, "分享贺卡视频"));
    }

    private File pendingShareFile;
    private File pendingSaveFile;

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on request 1001, and only if the parked file still exists. pendingShareFile is
        // cleared before retrying, so one answer resumes at most one share.
        if (requestCode == 1001 && pendingShareFile != null && pendingShareFile.exists()) {
            File f = pendingShareFile; pendingShareFile = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareVideo(f);
            } else {
                toast("未授予存储权限，无法分享");
            }
        }
        // Request 1003 resumes a parked save the same way.
        if (requestCode == 1003 && pendingSaveFile != null && pendingSaveFile.exists()) {
            File f = pendingSaveFile; pendingSaveFile = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveVideoToGallery(f);
            } else {
                toast("未授予存储权限，无法保存");
            }
        }
    }

    private void showLocalPreview(){
        String recommended=MusicLibrary.nameOf(selectedMusic);
        String music=recommended!=null?recommended:(musicUri==null?"无":displayName(musicUri));
        String body="寿星："+value(nameInput)+"\n生日："+value(birthdayInput)+"\n发送人："+value(senderInput)+"\n主题："+COLOR_NAMES[selectedTheme]+"\n照片："+images.size()+" 张\n背景音乐："+music+"\n\n"+value(blessingInput);
        // 保存预览文本
        getSharedPreferences("card",MODE_PRIVATE).edit().putString("lastPreview",body).apply();
        // 二维码
        try{
            String qrText="生日贺卡\n"+value(nameInput)+" | "+value(birthdayInput)+"\n"+value(senderInput)+"\n"+value(blessingInput);
            if(qrText.length()>1200) qrText=qrText.substring(0,1200);
            final Bitmap bitmap=createQrBitmap(qrText);
            LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(12),dp(8),dp(12),dp(8));
            ImageView qr=new ImageView(this); qr.setImageBitmap(bitmap); qr.setAdjustViewBounds(true); box.addView(qr,new LinearLayout.LayoutParams(-1,dp(250)));
            TextView summary=text(body,14,AppTheme.labelText()); box.addView(summary);
            new AlertDialog.Builder(this).setTitle("贺卡预览 · 草稿已保存").setView(box)
                    .setNeutralButton("分享文字", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ onShareTextClicked(body,d,w); }})
                    .setNegativeButton("保存二维码", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ onSaveQrClicked(bitmap,d,w); }})
                    .show();
        }catch(Exception e){ toast("二维码生成失败："+e.getMessage()); new AlertDialog.Builder(this).setTitle("贺卡预览 · 草稿已保存").setMessage(body).show(); }
    }
    void onShareTextClicked(String body, DialogInterface d, int w){ Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT,body); startActivity(Intent.createChooser(i,"分享贺卡")); }
    void onSaveQrClicked(Bitmap bitmap, DialogInterface d, int w){ saveQr(bitmap); }
    private Bitmap createQrBitmap(String value) throws Exception { return QrMaker.create(value, 640); }
    private void saveQr(Bitmap bitmap){ try{ ContentValues values=new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME,"生日贺卡二维码-"+System.currentTimeMillis()+".png"); values.put(MediaStore.Images.Media.MIME_TYPE,"image/png"); values.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/生日贺卡"); Uri uri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values); if(uri==null) throw new IllegalStateException("无法创建图片文件"); OutputStream out=getContentResolver().openOutputStream(uri); if(out==null) throw new IllegalStateException("图片写入失败"); bitmap.compress(Bitmap.CompressFormat.PNG,100,out); if(out!=null)out.close(); toast("二维码已保存到 Pictures/生日贺卡"); }catch(Exception e){ toast("保存失败："+e.getMessage()); } }

    /**
     * Stops playback and drops pending progress callbacks so no posted runnable outlives the
     * activity.
     */
    @Override protected void onDestroy(){ stopPlayer(); super.onDestroy(); }
}
