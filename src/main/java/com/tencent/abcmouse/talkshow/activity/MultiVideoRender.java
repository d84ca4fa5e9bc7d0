/*
 * Builds a two-pane TAVKit composition from recorded talk-show data. The sequence is a cover
 * sticker over a two-second blank, an opening, one section per usable record (child video on the
 * right half, teacher video on the left half), a closing, and a full-screen ending clip. Looped
 * background music and a sticker overlay sit on top. buildComposition resets the shared clip
 * lists, sticker list and timing fields, then calls the add* helpers in a fixed order, and each
 * helper appends to both the child and teacher lists so the two tracks stay the same length. The
 * fields segmentStart and segmentEnd carry each section's position on the timeline to its book
 * sticker. Finished compositions are cached per width and height, and getDuration reports a value
 * that buildComposition sets while it runs.
 */
package com.tencent.abcmouse.talkshow.activity;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Pair;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.bean.AllComposeData;
import com.tencent.abcmouse.talkshow.bean.RecordDataBean;
import com.tencent.abcmouse.talkshow.bean.TeachCardBean;
import com.tencent.abcmouse.talkshow.sticker.StickerOverlayEffect;
import com.tencent.abcmouse.talkshow.sticker.StickerProgressCalculator;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.core.composition.VideoComposition;
import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.composition.model.TAVVideoConfiguration;
import com.tencent.tavkit.composition.resource.TAVAssetTrackResource;
import com.tencent.tavkit.composition.resource.TAVEmptyResource;
import com.tencent.tavkit.utils.ListUtils;
import com.tencent.tavsticker.exception.StickerInitializationException;
import com.tencent.tavsticker.model.TAVSticker;
import com.tencent.tavsticker.model.TAVStickerImageItem;
import com.tencent.tavsticker.model.TAVStickerTextItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TalkShow多轨道渲染器
 */
public class MultiVideoRender extends TalkShowComposition {

    //子轨道
    private List<TAVClip> childVideoClips = new ArrayList<>();
    /**
     * Child clips are added to both this list and childVideoClips as the same instances, so the
     * right-hand audio and video channels share their timing and volume settings.
     */
    private List<TAVClip> childAudioClips = new ArrayList<>();
    //老师轨道
    private List<TAVClip> teacherVideoClips = new ArrayList<>();
    /**
     * Besides the teacher's clips, this also receives the full-screen ending clip, so the teacher
     * channels run longer than the child channels.
     */
    private List<TAVClip> teacherAudioClips = new ArrayList<>();
    /**
     * Holds the cover sticker first, then one book sticker per kept section; the list object
     * itself is handed to the overlay effect.
     */
    private List<TAVSticker> stickers = new ArrayList<>();
    /**
     * Stays null when the constructor receives null; buildComposition then returns an empty
     * composition of the requested size.
     */
    private AllComposeData composeData;
    /**
     * One entry per section, walked in order by buildComposition.
     */
    List<RecordDataBean> recordDataBeans;

    //当前子轨道渲染进度
    private CMTime segmentStart = new CMTime();
    /**
     * After each kept section, segmentStart and segmentEnd mark that section's start and end on
     * the composition timeline; both restart at zero for every build.
     */
    private CMTime segmentEnd = new CMTime();

    //渲染缓存
    private Map<Pair<Integer, Integer>, TAVComposition> compositionCache = new HashMap<>();

    //贴纸进度回调
    private StickerProgressCalculator progressHandler;

    private CMTime frameDuration = new CMTime(1L, 30);//30fps的帧时长
    /**
     * Set by buildComposition before any book sticker is built, because buildBookSticker divides
     * by renderHeight to place the sticker.
     */
    private float renderWidth;
    private float renderHeight;

    /**
     * Only the cover gap and the opening add to this; it marks where the first section begins and
     * is not advanced by the sections themselves.
     */
    private CMTime totalDuration = new CMTime();

    /**
     * A null argument leaves composeData and recordDataBeans null and creates no progress
     * calculator.
     */
    public MultiVideoRender(AllComposeData allComposeData) {
        if (allComposeData == null) return;
        this.composeData = allComposeData;
        Logger.i("MultiVideoRender", "mAllComposeData = " + composeData.toString());
        recordDataBeans = composeData.getRecordDataBeans();

        //回调进度设定
        HashMap<Integer, HashMap<String, Double>> assetProgressHandler = new HashMap<>();
        HashMap<String, Double> book1 = new HashMap<>();
        // Entry 1 spans the fractions 0 to 1/3 and entry 2 spans 2/3 to 1 (about 0.667 to 1.0);
        // StickerProgressCalculator decides how these ranges are applied.
        book1.put("ANIMATION_RANGE_START", 0.0 / 3.0);
        book1.put("ANIMATION_RANGE_END", 1.0 / 3.0);
        assetProgressHandler.put(1, book1);

        HashMap<String, Double> book2 = new HashMap<>();
        book2.put("ANIMATION_RANGE_START", 2.0 / 3.0);
        book2.put("ANIMATION_RANGE_END", 1.0);
        assetProgressHandler.put(2, book2);
        // This one calculator becomes both the overlay effect's listener and every book sticker's
        // progress handler.
        progressHandler = new StickerProgressCalculator(assetProgressHandler);

    }

    /**
     * Resets all per-build state so that a build for a new size does not stack clips onto a
     * previous one. segmentStart must return to zero because addRightChildTrack uses a zero start
     * to recognise the first section.
     */
    private void clearTracks() {
        childVideoClips.clear();
        childAudioClips.clear();
        teacherAudioClips.clear();
        teacherVideoClips.clear();
        stickers.clear();
        totalDuration = new CMTime();
        segmentStart = new CMTime();
        segmentEnd = new CMTime();
    }

    /**
     * The cache is scanned by value; key.first and key.second are unboxed for comparison with the
     * int arguments, so a size built before returns the stored composition without rebuilding.
     */
    @Override
    public TAVComposition buildComposition(int width, int height) {
        for (Map.Entry<Pair<Integer, Integer>, TAVComposition> entry : compositionCache.entrySet()) {
            Pair<Integer, Integer> key = entry.getKey();
            if (key.first == width && key.second == height) {
                return entry.getValue();
            }
        }
        // Must be set before the section loop, since buildBookSticker reads renderHeight.
        renderWidth = width;
        renderHeight = height;

        clearTracks();

        TAVComposition composition = new TAVComposition();
        composition.setRenderLayoutMode(VideoComposition.RenderLayoutMode.aspectFill);
        composition.setRenderSize(new CGSize(width, height));

        // With no data the composition stays empty but is still cached below for this size.
        if (composeData != null && recordDataBeans != null && recordDataBeans.size() > 0) {

            // Integer halves: a width of 1080 gives a right pane starting at x 540 with width 540,
            // and a left pane from 0 to 540.
            CGRect childRightRect = new CGRect(width / 2, 0, width / 2, height);//伴学区域
            CGRect teachLeftTop = new CGRect(0, 0, width / 2, height);//教学区域
            CGRect fullRect = new CGRect(0, 0, width, height);//全屏区域

            //封面贴纸
            addTitleSticker(composeData.getActivityName(), composeData.getChildName(), composeData.getDate());

            // Runs after the cover so that the opening starts at 2 s; a missing opening adds
            // nothing and the first section starts right after the cover.
            addWelcomeTrack(childRightRect, teachLeftTop);//开场

            for (int i = 0; i < recordDataBeans.size(); i++) {
                RecordDataBean recordDataBean = recordDataBeans.get(i);

                String childListenMp4Path = recordDataBean.getRecordChildListenMp4Path();//跟随配音-伴学
                String childFollowMp4Path = recordDataBean.getRecordChildFollowMp4Path();//跟随配音-伴学

                TeachCardBean teachCardBean = recordDataBean.getTeachCardBean();

                String askVideo = teachCardBean.getLocalAskVideo();//跟随配音-教学

                String guideVideo = teachCardBean.getLocalGuideVideo();//跟随配音-教学
                String border = teachCardBean.getLocolImg();//贴纸-替换图片
                String word = teachCardBean.getWord();//贴纸-显示单词

                //每小节音轨和视轨
                if (!FileUtils.isPathValid(childListenMp4Path) ||
                        !FileUtils.isPathValid(childFollowMp4Path) ||
                        !FileUtils.isPathValid(askVideo) ||
                        !FileUtils.isPathValid(guideVideo)
                ) {

                    continue;
                }

                // Appends the child clips and advances segmentStart and segmentEnd. It returns a
                // zero CMTime when it rejects the paths or catches an exception.
                CMTime sectionTimeRange = addRightChildTrack(childRightRect, childListenMp4Path, childFollowMp4Path);
                if (sectionTimeRange == null || sectionTimeRange.getTimeUs() <= 0) {
                    //本节未解析出来，取消整节，保证伴学和教学轨道素材等长
                    continue;
                }
                // The teacher half is given exactly the child section's length so that both tracks
                // end the section together.
                addLeftTeachTrack(teachLeftTop, askVideo, guideVideo, sectionTimeRange);

                // Only the record at index 0 sets this value. If that record is skipped by either
                // continue, firstBookShowDuration keeps its earlier value. Example: a 2 s cover
                // plus a 5 s opening puts segmentStart at 7 s, so the value becomes 9,000,000 µs.
                if (i == 0) {//第一本书贴纸开始时间加2秒
                    firstBookShowDuration = segmentStart.getTimeUs() + 2000000L;
                }
                // Copies are passed so that the sticker's range does not depend on the fields that
                // later sections reassign.
                buildBookSticker(segmentStart.clone(), segmentEnd.clone(), border, word);//添加本节书本贴纸
            }

            addByeTrack(childRightRect, teachLeftTop);//退场

            // Returns the ending clip's length, or zero when it is missing, and addBgmTrack uses
            // it to stop the music where the ending starts.
            CMTime duration = addABCmouseTrack(fullRect);//全屏

            //组合音轨和视轨
            composition.addVideoChannel(childVideoClips);
            composition.addAudioChannel(childAudioClips);

            Logger.i("MultiVideoRender", "child video :" + describeClips(childVideoClips));
            Logger.i("MultiVideoRender", "child audio :" + describeClips(childAudioClips));

            composition.addVideoChannel(teacherVideoClips);
            composition.addAudioChannel(teacherAudioClips);

            Logger.i("MultiVideoRender", "teacher video :" + describeClips(teacherVideoClips));
            Logger.i("MultiVideoRender", "teacher audio :" + describeClips(teacherAudioClips));

            // Must run after every other channel is added, because addBgmTrack reads
            // composition.getDuration() to size the music fill.
            addBgmTrack(composition, duration, composeData.getBgmMp3());

            //组合贴纸轨道
            StickerOverlayEffect stickerOverlayEffect = createStickerEffect(stickers);
            Logger.i("MultiVideoRender", "sticker :" + describeClips(stickers));
            composition.setGlobalVideoEffect(stickerOverlayEffect);
        }
        // Cached even when empty or when some materials failed, so a later call with the same size
        // will not retry.
        Pair<Integer, Integer> pair = new Pair<>(width, height);
        compositionCache.put(pair, composition);

        return composition;
    }

    /**
     * Plays the music at 0.2 volume, repeated end to end until the ending clip begins. Any
     * exception, such as an unreadable file, is logged and no music channel is added.
     */
    private void addBgmTrack(TAVComposition composition, CMTime duration, String bgmMp3) {
        try {
            if (FileUtils.isPathValid(bgmMp3)) {
                // This single clip instance is added count times to the list below.
                TAVClip bgmTAVClip = new TAVClip(new URLAsset(bgmMp3));
                bgmTAVClip.getAudioConfiguration().setVolume(0.2f);

                //填充时长=总时长-片尾时长
                CMTime bgmDuration = composition.getDuration().sub(duration);
                CMTime bgmOriDuration = bgmTAVClip.getDuration();
                // Loop count and remainder for the BGM fill. Example: a 50 s fill with a 15 s
                // track gives count 3 and remainder 5 s, so three full copies and one 5 s clip are added.
                // A zero-length track makes the division throw, the catch below handles it, and no
                // BGM is added.
                long count = bgmDuration.getTimeUs() / bgmOriDuration.getTimeUs();
                long remainder = bgmDuration.getTimeUs() % bgmOriDuration.getTimeUs();


                // A second asset is used for the trailing piece so that trimming it does not alter
                // the full-length copies.
                TAVClip bgmTAVClipRemainder = new TAVClip(new URLAsset(bgmMp3));
                bgmTAVClipRemainder.getAudioConfiguration().setVolume(0.2f);
                // The remainder copy is trimmed from the start of the track. When remainder is 0, this
                // copy has zero length.
                bgmTAVClipRemainder.getResource().setSourceTimeRange(new CMTimeRange(CMTime.CMTimeZero, CMTime.fromUs(remainder)));
                bgmTAVClipRemainder.getResource().setScaledDuration(CMTime.fromUs(remainder));

                List<TAVClip> clipList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    clipList.add(bgmTAVClip);
                }
                clipList.add(bgmTAVClipRemainder);
                // The full copies and the trimmed piece go into one channel that starts at time
                // zero.
                composition.addAudioChannel(clipList);
            } else {
                // A missing file only logs; the composition keeps its other channels.
                Logger.d("MultiVideoRender", "addBgmTrack() 素材缺失：bgmMp3=" + bgmMp3);
            }
        } catch (Exception e) {
            Logger.i("MultiVideoRender", "addBgmTrack() exception=", e);
        }
    }

    //封面贴纸，前2秒为空白片段
    private void addTitleSticker(String activityName, String childName, String date) {
        // The cover range runs from 0 to CMTime(1200, 600), which is 2.0 s and matches the
        // 2,000,000 µs blank clips added below.
        TAVSticker sticker = new TAVSticker();
        try {
            sticker.setAssetFilePath("pag/cover.pag")
                    .setCenterX(0.5f)
                    .setCenterY(0.5f)
                    .setTimeRange(CMTimeRange.fromSeconds(0f, new CMTime(1200L, 600).getTimeSeconds()))
                    .setScale(1f)
                    .init();
        } catch (StickerInitializationException e) {
            // Initialisation failure is only logged; the text items are still read and the sticker
            // is still added.
            Logger.i("MultiVideoRender", "StickerInitializationException = ", e);
        }
        ArrayList<TAVStickerTextItem> textList = sticker.getStickerTextItems();
        // Every text layer gets white text and the custom font. The layers named title, name and
        // date (matched without regard to case) receive the activity name, child name and date;
        // other layers keep their own text.
        for (int i = 0; i < textList.size(); i++) {
            TAVStickerTextItem item = textList.get(i);
            item.setTextColor(Color.WHITE);
            item.setAssetFontPath("fonts/ABCmouse-medium.ttf");
            if ("title".equalsIgnoreCase(item.getLayerName())) {
                item.setText(activityName);
            } else if ("name".equalsIgnoreCase(item.getLayerName())) {
                item.setText(childName);
            } else if ("date".equalsIgnoreCase(item.getLayerName())) {
                item.setText(date);
            }
        }
        stickers.add(sticker);

        // The argument is in microseconds, so 2000000L is two seconds. The same blank video
        // instance goes into both video lists, and the same blank audio instance into both audio
        // lists.
        TAVClip emptyVideoClip = createEmptyClip(2000000L);
        TAVClip emptyAudioClip = createEmptyClip(2000000L);
        List<TAVClip> emptyVideoList = ListUtils.listWithObjects(emptyVideoClip);
        List<TAVClip> emptyAudioList = ListUtils.listWithObjects(emptyAudioClip);
        childVideoClips.addAll(emptyVideoList);
        childAudioClips.addAll(emptyAudioList);
        teacherVideoClips.addAll(emptyVideoList);
        teacherAudioClips.addAll(emptyAudioList);
        // Raises totalDuration by 2 s, which is where the opening and first section are placed.
        totalDuration = totalDuration.add(emptyVideoClip.getDuration());
    }

    //调试方法
    public <T> String describeClips(List<T> clips) {

        // Formats each TAVClip target range or TAVSticker range as startUs-->endUs, joined by " ;
        // ". Example: clips spanning 0–2 s and 2–7 s give "0-->2000000 ; 2000000-->7000000". Other
        // element types and null ranges add nothing.
        StringBuffer sb = new StringBuffer();
        if (clips != null && clips.size() > 0) {
            for (int i = 0; i < clips.size(); i++) {
                T t = clips.get(i);
                CMTimeRange range = null;
                if (t instanceof TAVClip) {
                    range = ((TAVClip) t).getTargetTimeRange();
                } else if (t instanceof TAVSticker) {
                    range = ((TAVSticker) t).getTimeRange();
                }
                if (range != null) {
                    sb.append(range.getStartUs() + "-->" + range.getEndUs());
                    if (i + 1 < clips.size()) {
                        sb.append(" ; ");
                    }
                }
            }
        }
        return sb.toString();
    }

    // 右侧孩子轨道：听音片段静音，跟读片段放大音量，返回本节时长
    private CMTime addRightChildTrack(CGRect rightRect, String childListenMp4Path, String childFollowMp4Path) {
        // Repeats the path check so the method also holds up when called on its own; on failure it
        // returns a zero CMTime and appends nothing.
        try {
            if (!FileUtils.isPathValid(childListenMp4Path) || !FileUtils.isPathValid(childFollowMp4Path)) {
                Logger.d("MultiVideoRender", "addRightChildTrack() 素材缺失：childListenMp4Path=" + childListenMp4Path + " childFollowMp4Path=" + childFollowMp4Path);
                return new CMTime();
            }
            // The listen clip is muted and the follow clip is raised to 1.3 volume, so in this
            // section only the child's repeated speech is heard from the right pane.
            TAVClip childListenMp4ClipBlack = new TAVClip(new URLAsset(childListenMp4Path));
            childListenMp4ClipBlack.getAudioConfiguration().setVolume(0f);
            TAVClip childFollowMp4Clip = new TAVClip(new URLAsset(childFollowMp4Path));
            childFollowMp4Clip.getAudioConfiguration().setVolume(1.3f);
            List<TAVClip> childVideoList = ListUtils.listWithObjects(childListenMp4ClipBlack, childFollowMp4Clip);
            List<TAVClip> childAudioList = ListUtils.listWithObjects(childListenMp4ClipBlack, childFollowMp4Clip);

            applyLayout(rightRect, childVideoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);

            //子轨道
            childVideoClips.addAll(childVideoList);
            childAudioClips.addAll(childAudioList);

            //计算这一节的时间
            CMTime sectionTime = childListenMp4ClipBlack.getDuration().add(childFollowMp4Clip.getDuration());

            //计算模块开始位置
            if (segmentStart.getTimeUs() == 0) {
                segmentStart = totalDuration.clone();
                segmentEnd = totalDuration.clone().add(sectionTime);
            } else {
                segmentStart = segmentEnd;
                segmentEnd = segmentEnd.add(sectionTime);
            }
            Logger.i("MultiVideoRender", "start=" + segmentStart.getTimeSeconds() + " end=" + segmentEnd.getTimeSeconds() + " all=" + (segmentEnd.getTimeSeconds() - segmentStart.getTimeSeconds()));
            return sectionTime;
        } catch (Exception e) {
            Logger.i("MultiVideoRender", "addRightChildTrack() exception=", e);
            // Any exception logs and returns zero, which makes buildComposition skip the teacher
            // half and the sticker for this section.
            return new CMTime();
        }
    }

    //左侧老师轨道：引导视频裁剪到本节剩余时长
    private void addLeftTeachTrack(CGRect leftRect, String askVideo, String guideVideo, CMTime sectionTimeRange) {
        // Invalid paths return without appending anything; buildComposition has already checked
        // these paths, so this only matters for other callers.
        try {
            if (!FileUtils.isPathValid(askVideo) || !FileUtils.isPathValid(guideVideo)) return;
            TAVClip askVideoClip = new TAVClip(new URLAsset(askVideo));

            //本节时长减去提问视频时长，即引导视频时长
            CMTime guideVideoTime = sectionTimeRange.sub(askVideoClip.getDuration());//剩余时间
            // cutClip takes the guide clip from the start of its video, so only its first part is
            // used.
            TAVClip guideVideoClip = cutClip(guideVideo, guideVideoTime);

            List<TAVClip> teachVideoList = ListUtils.listWithObjects(askVideoClip, guideVideoClip);
            applyLayout(leftRect, teachVideoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);

            List<TAVClip> teachAudioList = ListUtils.listWithObjects(askVideoClip, guideVideoClip);

            //老师轨道
            teacherVideoClips.addAll(teachVideoList);
            teacherAudioClips.addAll(teachAudioList);
        } catch (Exception e) {
            Logger.i("MultiVideoRender", "addLeftTeachTrack() exception=", e);
            //本节老师素材失败，用等长空白片段占位，保证伴学和教学轨道对齐
            TAVClip emptyClip = createEmptyClip(sectionTimeRange.getTimeUs());
            teacherVideoClips.add(emptyClip);
            teacherAudioClips.add(emptyClip);
        }
    }

    /**
     * 开场：左侧老师，右侧孩子（静音），时长取两者较短
     */
    private void addWelcomeTrack(CGRect rightRect, CGRect leftRect) {
        try {
            String teacherStartVideo = composeData.getTeacherStartVideo();

            String childWelcomeVideo = composeData.getChildWelcomeVideo();
            if (!FileUtils.isPathValid(teacherStartVideo) || !FileUtils.isPathValid(childWelcomeVideo)) {
                Logger.d(
                        "MultiVideoRender",
                        "addWelcomeTrack() 素材缺失：teacherStartVideo=" + teacherStartVideo + " childWelcomeVideo=" + childWelcomeVideo
                );
                // Returning here adds no clips and leaves totalDuration unchanged.
                return;
            }

            TAVClip teacherStartClip = new TAVClip(new URLAsset(teacherStartVideo));
            TAVClip childWelcomeClip = new TAVClip(new URLAsset(childWelcomeVideo));

            //左右屏幕以最小播放时长为基准
            CMTime guideVideoTime = CMTime.min(teacherStartClip.getDuration(), childWelcomeClip.getDuration());
            // Computed before setDuration runs below; it chooses which clip's duration is added to
            // totalDuration.
            boolean isSmall = teacherStartClip.getDuration().smallThan(childWelcomeClip.getDuration());

            //左：老师视轨音轨
            teacherStartClip.setDuration(guideVideoTime);

            List<TAVClip> teacherStartVideoList = ListUtils.listWithObjects(teacherStartClip);
            List<TAVClip> teacherStartAudioList = ListUtils.listWithObjects(teacherStartClip);
            applyLayout(leftRect, teacherStartVideoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);

            teacherVideoClips.addAll(teacherStartVideoList);
            teacherAudioClips.addAll(teacherStartAudioList);

            //右：孩子视轨音轨
            childWelcomeClip.setDuration(guideVideoTime);
            // The right pane's opening is silent, so only the teacher is heard.
            childWelcomeClip.getAudioConfiguration().setVolume(0f);//伴学不发音

            List<TAVClip> childStartVideoList = ListUtils.listWithObjects(childWelcomeClip);
            List<TAVClip> childStartAudioList = ListUtils.listWithObjects(childWelcomeClip);
            applyLayout(rightRect, childStartVideoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);
            childVideoClips.addAll(childStartVideoList);
            childAudioClips.addAll(childStartAudioList);

            // Moves the start of the first section past the opening.
            totalDuration = totalDuration.add(isSmall ? teacherStartClip.getDuration() : childWelcomeClip.getDuration());

        } catch (Exception e) {
            Logger.i("MultiVideoRender", "addWelcomeTrack() exception=", e);
        }
    }

    /**
     * Appends the closing to both tracks, and all four paths must be valid or nothing is added. It
     * does not change totalDuration, since nothing after the sections reads it.
     */
    private void addByeTrack(CGRect rightRect, CGRect leftRect) {
        try {
            String teacherEndVideo = composeData.getTeacherEndVideo();
            String childListenByeVideo = composeData.getChildListenByeVideo();
            String teacherEndListenVideo = composeData.getTeacherEndListenVideo();
            String childFollowByeVideo = composeData.getChildFollowByeVideo();
            if (
                    !FileUtils.isPathValid(teacherEndVideo) ||
                            !FileUtils.isPathValid(childListenByeVideo) ||
                            !FileUtils.isPathValid(teacherEndListenVideo) ||
                            !FileUtils.isPathValid(childFollowByeVideo)
            ) {
                Logger.d(
                        "MultiVideoRender", "addByeTrack() 素材缺失：teacherEndVideo=" + teacherEndVideo + " childListenByeVideo=" + childListenByeVideo + " teacherEndListenVideo=" + teacherEndListenVideo + " childFollowByeVideo=" + childFollowByeVideo
                );
                return;
            }

            //左右时长统一
            TAVClip teacherEndClip = new TAVClip(new URLAsset(teacherEndVideo));
            TAVClip childListenByeClip = new TAVClip(new URLAsset(childListenByeVideo));
            // Example: a 6 s teacher clip and a 5 s child clip give 5 s, and both halves are cut
            // to it.
            CMTime minTime = CMTime.min(teacherEndClip.getDuration(), childListenByeClip.getDuration());

            //左边老师视轨音轨
            TAVClip teacherEndCutClip = cutClip(teacherEndVideo, minTime);
            List<TAVClip> teacherEndVideoList = ListUtils.listWithObjects(teacherEndCutClip);
            List<TAVClip> teacherEndAudioList = ListUtils.listWithObjects(teacherEndCutClip);
            applyLayout(leftRect, teacherEndVideoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);
            teacherVideoClips.addAll(teacherEndVideoList);
            teacherAudioClips.addAll(teacherEndAudioList);

            //右边孩子视轨音轨
            TAVClip childListenByeCutClip = cutClip(childListenByeVideo, minTime);
            // The child's closing is muted, like the opening.
            childListenByeCutClip.getAudioConfiguration().setVolume(0f);//伴学不发音

            List<TAVClip> childListenByeVideoList = ListUtils.listWithObjects(childListenByeCutClip);

            List<TAVClip> childListenByeAudioList = ListUtils.listWithObjects(childListenByeCutClip);

            applyLayout(rightRect, childListenByeVideoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);
            childVideoClips.addAll(childListenByeVideoList);
            childAudioClips.addAll(childListenByeAudioList);

        } catch (Exception e) {
            Logger.i("MultiVideoRender", "addByeTrack() exception=", e);
        }
    }

    /**
     * Places the full-screen ending on the teacher track only and returns its duration. A missing
     * path or an exception returns zero, so the music then fills the whole composition.
     */
    private CMTime addABCmouseTrack(CGRect fullRect) {
        try {
            String abcmouseVideo = composeData.getAbcmouseVideo();
            if (!FileUtils.isPathValid(abcmouseVideo)) {
                Logger.d("MultiVideoRender", "addABCmouseTrack() 素材缺失：abcmouseVideo=" + abcmouseVideo);
                return new CMTime();
            }
            TAVClip mediaClip = new TAVClip(new URLAsset(abcmouseVideo));
            List<TAVClip> videoList = ListUtils.listWithObjects(mediaClip);
            List<TAVClip> audioList = ListUtils.listWithObjects(mediaClip);
            applyLayout(fullRect, videoList, TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);
            //全屏片尾放在老师轨道
            teacherVideoClips.addAll(videoList);
            teacherAudioClips.addAll(audioList);
            return mediaClip.getDuration();
        } catch (Exception e) {
            Logger.i("MultiVideoRender", "addABCmouseTrack() exception=", e);
        }
        return new CMTime();
    }

    /**
     * Video and audio lists hold the same clip instances, so setting the frame and content mode
     * here also covers the clips placed in the audio channel.
     */
    public void applyLayout(CGRect layoutRect, List<TAVClip> clips, TAVVideoConfiguration.TAVVideoConfigurationContentMode contentMode) {
        for (TAVClip clip : clips) {
            clip.getVideoConfiguration().setFrame(layoutRect);
            clip.getVideoConfiguration().setContentMode(contentMode);
        }
    }

    /**
     * The value goes to CMTime.fromUs, so callers pass microseconds.
     */
    private TAVClip createEmptyClip(long mills) {
        return new TAVClip(new TAVEmptyResource(CMTime.fromUs(mills)));
    }

    /**
     * Hands over the stickers list itself and sets the shared progress calculator as the listener.
     */
    private StickerOverlayEffect createStickerEffect(List<TAVSticker> stickers) {
        StickerOverlayEffect overlayEffect = new StickerOverlayEffect();
        overlayEffect.setStickers(stickers);
        overlayEffect.setListener(progressHandler);
        return overlayEffect;
    }

    /**
     * Bottom-centred book sticker at 0.25 scale covering one section, with its word and image
     * layers replaced.
     */
    private void buildBookSticker(CMTime start, CMTime end, String border, String word) {
        Logger.i("MultiVideoRender", "buildBookSticker() start = " + start.getTimeSeconds() + " end = " + end.getTimeSeconds());

        TAVSticker sticker = new TAVSticker();
        try {
            // The range is given as start plus length. Example: start 7 s and end 17 s become
            // fromSeconds(7, 10).
            sticker.setAssetFilePath("pag/book.pag") // pag资源
                    .setCenterX(0.5f) // 放置位置
                    .setTimeRange(CMTimeRange.fromSeconds(start.getTimeSeconds(), CMTime.sub(end, start).getTimeSeconds()))//绑定时间
                    .setProgressHandler(progressHandler) // 绑定进度监听
                    .setScale(0.25f)
                    .init();  // 初始化
            // Runs only when init succeeds. Example: a sticker 400 high at scale 0.25 on a
            // 1920-high render gives 1 − 100/1920 ≈ 0.948.
            sticker.setCenterY(1f - 1f * sticker.getHeight() * sticker.getScale() / renderHeight);//position竖轴放在底部，只要放到底部就可以啦
        } catch (StickerInitializationException e) {// 初始化过程中失败的情况会抛出异常
            Logger.i("MultiVideoRender", "StickerInitializationException = ", e);
        }
        // Both replacements run even when init threw, and the sticker is still added to the list.
        replaceWordText(sticker, word);
        setReplaceLayerImage(sticker, border);
        stickers.add(sticker);
    }

    /**
     * Only the first layer named replace_word (case ignored) gets black text in the Gotham font.
     */
    private void replaceWordText(TAVSticker sticker, String string) {
        ArrayList<TAVStickerTextItem> textList = sticker.getStickerTextItems();
        for (TAVStickerTextItem item : textList) {
            if ("replace_word".equalsIgnoreCase(item.getLayerName())) {
                item.setTextColor(Color.BLACK);
                item.setAssetFontPath("fonts/GothamRnd-Bold.ttf");
                item.setText(string);
                break;
            }
        }
    }

    /**
     * Looks for the first image layer named replace_layer.png and sets it to the decoded file;
     * BitmapFactory.decodeFile returns null when the file cannot be decoded.
     */
    private void setReplaceLayerImage(TAVSticker sticker, String filePath) {
        ArrayList<TAVStickerImageItem> items = sticker.getStickerImageItems();
        for (TAVStickerImageItem item : items) {
            if ("replace_layer.png".equalsIgnoreCase(item.getLayerName())) {
                item.setBitmap(BitmapFactory.decodeFile(filePath));
                sticker.getStickerImageItems().addAll(ListUtils.listWithObjects(item));
                break;
            }
        }
    }

    /**
     * Returns the first book sticker's start plus 2 s in microseconds, not the composition length;
     * it is 0 until a build has processed the record at index 0.
     */
    @Override
    public long getDuration() {
        Logger.i("MultiVideoRender", "getFirstBookShowDuration() " + firstBookShowDuration);
        return firstBookShowDuration;
    }

    /**
     * clearTracks does not reset this, so a later build for another size keeps the value unless
     * index 0 is processed again.
     */
    private long firstBookShowDuration = 0;


    /**
     * Takes the first duration of the file: the source range starts at zero and the scaled
     * duration equals its length, so playback speed is unchanged. The clip wraps a clone of the
     * resource.
     */
    private TAVClip cutClip(String videoPath, CMTime duration) {
        Logger.i("MultiVideoRender", "cutClip() videoPath=" + videoPath + " duration=" + duration.getTimeSeconds());
        TAVAssetTrackResource trackResource = new TAVAssetTrackResource(videoPath);
        trackResource.setSourceTimeRange(new CMTimeRange(CMTime.CMTimeZero, duration));
        trackResource.setScaledDuration(CMTime.fromUs(duration.getTimeUs()));
        return new TAVClip(trackResource.clone());
    }

}
