/*
 * Supplies sticker animation progress to the TAV sticker renderer and receives sticker ticks.
 * computeProgress splits each sticker's time range into a 2-second intro, a middle stretch and a
 * 2-second outro. The intro and outro map elapsed time onto a 0 to 1 value, while the middle holds
 * a fixed 0.5. onStickerTick is accepted but does nothing, and the constructor adopts the caller's
 * cache map by reference.
 */
package com.tencent.abcmouse.talkshow.sticker;

import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavsticker.core.ITAVStickerProgressHandler;
import com.tencent.tavsticker.model.TAVSticker;
import com.tencent.tavsticker.utils.TimeRangeUtil;

import java.util.HashMap;

public class StickerProgressCalculator implements StickerListener, ITAVStickerProgressHandler {
    private int segment =0;
    private int count =0;
    private boolean done = false;
    private double lastProgress = 0.0;
    private boolean reversed = false;

    public HashMap<Integer, HashMap<String, Double>> cache = new HashMap<>();

    public StickerProgressCalculator(HashMap<Integer, HashMap<String, Double>> cache) {
        this.cache = cache;
    }

    /**
     * A null sticker, or a time outside all three ranges, yields 0. Intro and outro also yield 0
     * when the sticker's duration or the elapsed time is not positive.
     */
    @Override
    public double computeProgress(TAVSticker tavSticker, long timeMs) {
        if (tavSticker != null) {
            // 分为入场、循环、出场三段，入场和出场各 2 秒
            long startTime = tavSticker.getTimeRange().getStartUs();
            long endTime = tavSticker.getTimeRange().getEndUs();
            CMTimeRange introTimeRange = CMTimeRange.fromUs(startTime, 2000 * 1000);
            // The middle range is the full range minus 4 s, so a sticker spanning 0 to 10 s gets a
            // middle from 2 s to 8 s.
            CMTimeRange linkTimeRange = CMTimeRange.fromUs(startTime + 2000 * 1000, endTime - startTime - 2000 * 1000 - 2000 * 1000);
            CMTimeRange outroTimeRange = CMTimeRange.fromUs(endTime - 2000 * 1000, 2000 * 1000);
            boolean inInro = TimeRangeUtil.isInTimeRange(introTimeRange, timeMs);
            boolean inLink = TimeRangeUtil.isInTimeRange(linkTimeRange, timeMs);
            boolean inOutro = TimeRangeUtil.isInTimeRange(outroTimeRange, timeMs);

            if (inInro) {
                long introStart = 0;
                long validInTime = Math.max(introStart, timeMs - startTime / 1000);
                long introDuration = tavSticker.durationTime() / 1000;
                if (introDuration > 0 && validInTime > 0) {
                    // Elapsed time wraps modulo the sticker's duration and is divided by it,
                    // capped at 1.
                    double introProgress = Math.min(1,
                            ((validInTime % introDuration) * 1.0d /introDuration));
                    return introProgress;
                }
            } else if (inLink) {
                return 0.5;
            } else if (inOutro) {
                long outroStart = 0;
                long validInTime = Math.max(outroStart, timeMs - (tavSticker.getTimeRange().getEndUs() - outroTimeRange.getDurationUs())
                        / 1000);
                long outroDuration = tavSticker.durationTime() / 1000;
                if (outroDuration > 0 && validInTime > 0) {
                    // Outro progress adds the sticker duration minus the outro length to the
                    // elapsed time before dividing, so it starts partway through instead of at 0.
                    double outroProgress = Math.min(1,
                            (((validInTime + (outroDuration - outroTimeRange.getDurationUs() / 1000)) *1.0d)/ outroDuration));
                    return outroProgress;
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public void onStickerTick(int index, long currentTime) {
    }
}
