/*
 * Parses an animation text file into a per-frame array of position, opacity, rotation and scale
 * values plus a time-to-word map. analyzeFile reads the header for the frame count and units per
 * second, then marks the reader just past the header. parseFrames makes two passes from that mark,
 * first creating every frame from the position rows and then updating those frames from the
 * opacity, rotation and scale sections. analyzeFile then rewinds to the mark again for parseWords.
 * Frames between listed rows get linearly interpolated values, frames before the first row copy it
 * and frames after the last row copy the last one; analyzeFile must run before the getters return
 * data.
 */
package com.tencent.abcmouse.bobblehead;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class BobbleheadDataParser {

    /**
     * Number of frames from the "Total Frames" header; it also sizes the frames array, so valid
     * frame indices are 0..frameCount-1.
     */
    private int frameCount;
    /**
     * Indexed by frame number; parseFrames assigns a new array before filling it, so after a
     * failed analysis this can hold a partly filled array.
     */
    private FrameData[] frames;
    /**
     * Read from the "Units Per Second" header and reset to 0 at the start of each analyzeFile
     * call; the setter can override the parsed value afterwards.
     */
    private float unitsPerSecond;

    /**
     * Time to lowercased word, in file order; null until parseWords first runs, and left over from
     * an earlier run when a later analysis fails before reaching the words.
     */
    private LinkedHashMap<Float, String> words;

    public int getFrameCount() { return frameCount; }
    public float getUnitsPerSecond() { return unitsPerSecond; }
    public void setUnitsPerSecond(float speed) { unitsPerSecond = speed; }
    public FrameData[] getFrames() { return frames; }

    /**
     * Does nothing before frames is built or when frameIndex is past the last frame; parsing never
     * sets enabled or label, so they keep false and "" until this is called.
     */
    public void setFrameState(int frameIndex, boolean enabled, String label) {
        if (frames == null || frames.length == 0 || frames.length <= frameIndex) {
            return;
        }
        frames[frameIndex].enabled = enabled;
        frames[frameIndex].label = label;
    }

    public LinkedHashMap<Float, String> getWords() {
        return words;
    }

    /**
     * Mutable values for one frame; index always equals the frame's slot in the frames array.
     */
    public static class FrameData {

        public int index;

        public float scaleX;
        public float scaleY;
        public float scaleZ;
        public float positionX;
        public float positionY;
        public float positionZ;
        public float rotation;
        public float opacity;
        public boolean enabled;
        public String label;

        /**
         * Identity scale, origin position, no rotation and full opacity; a frame keeps these
         * values for any attribute section the file lacks.
         */
        public FrameData() {
            this.scaleX = 1f;
            this.scaleY = 1f;
            this.scaleZ = 1f;
            this.positionX = 0;
            this.positionY = 0;
            this.positionZ = 0;
            this.rotation = 0;
            this.opacity = 1f;
            this.enabled = false;
            this.label = "";
        }

        public void setScale(float scaleX, float scaleY, float scaleZ) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        public void setPosition(float positionX, float positionY, float positionZ) {
            this.positionX = positionX;
            this.positionY = positionY;
            this.positionZ = positionZ;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }

        @Override
        public String toString() {
            return "index :" + index +
                    " pX = " + positionX + " pY = " + positionY + " pZ = " + positionZ +
                    " sX = " + scaleX + " sY = " + scaleY + " sZ = " + scaleZ +
                    " rotation = " + rotation + " opacity = " + opacity;
        }

    }

    /**
     * Returns true only when the header, the frame sections and the word list all parse; I/O
     * errors are printed and give false, and the finally block closes the reader on every return
     * path.
     */
    public boolean analyzeFile(String filePath) {

        boolean analysisSuccess = false;

        if (!FileUtils.isPathValid(filePath)) {
            Logger.e("DataAnalysis", "file path is invalid "+filePath);
            return analysisSuccess;
        }

        File file = new File(filePath);
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputReader = new InputStreamReader(new FileInputStream(file));
            bufferedReader = new BufferedReader(inputReader);
            String line;
            Pattern p = Pattern.compile("\\s+"); //regular expression: \\s=whitespace, \\S=non-whitespace

            //gather up the header information
            frameCount = 0;
            unitsPerSecond = 0;
            // Each header value is the last whitespace-separated token, e.g. "Total Frames 120"
            // gives 120 and "Units Per Second 30" gives 30.0; the loop stops once both are
            // positive, so a missing or zero value scans to the end of the file and fails the
            // check below.
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("Total Frames")) {
                    String[] tokens = p.split(line.trim(), 0);
                    frameCount = Integer.parseInt(tokens[tokens.length-1]);
                } else if (line.contains("Units Per Second")) {
                    String[] tokens = p.split(line.trim(), 0);
                    unitsPerSecond = Float.parseFloat(tokens[tokens.length - 1]);
                }

                if (frameCount > 0 && unitsPerSecond > 0) {
                    break;
                }
            }

            if (unitsPerSecond == 0 || frameCount == 0) {
                Logger.e("DataAnalysis", "fps = " + unitsPerSecond + " mFrameCount = " + frameCount);
                return false;
            }

            //mark the file here so the reader can be reset to the end of the header later
            bufferedReader.mark((int) file.length());

            //now that the header is parsed, parse the frame data; this resets the reader
            //back to the mark itself between its passes
            if (!parseFrames(bufferedReader, frameCount)) {
                return false;
            }
            //go back to the end of the header before reading the words
            bufferedReader.reset();

            // parseWords also starts at the header end and skips everything up to a line
            // containing "Word", so the frame sections in between are passed over.
            if (!parseWords(bufferedReader)) {
                return false;
            }
            analysisSuccess = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                    if (inputReader != null) {
                        inputReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (analysisSuccess) {
            Logger.i("DataAnalysis", " analysisData success!!!");
        }

        return analysisSuccess;
    }

    /**
     * Selects which field the rows of the current attribute section set; IDLE is only the starting
     * value before any section header is seen.
     */
    private static final int FRAME_STATE_IDLE = 0;
    private static final int FRAME_STATE_OPACITY = 2;
    private static final int FRAME_STATE_ROTATION = 3;
    private static final int FRAME_STATE_SCALE_PERCENT = 4;

    /**
     * max is the header frame count; each row's first token is used directly as an array slot, so
     * it must lie in 0..max-1. Only the position pass creates FrameData objects, and the attribute
     * pass writes into those existing objects.
     */
    private boolean parseFrames(BufferedReader bufferedReader, int max) {
        boolean searchPositions = false;
        boolean searchAttributes = false;
        //true until the first entry of the current attribute section has been read
        boolean firstAttrFrame = false;
        int frameAttrState = FRAME_STATE_IDLE;
        String line;
        //the last frame that received attribute data
        FrameData prevAttrFrame = null;
        FrameData prevPositionFrame = null;
        frames = new FrameData[max];
        boolean check = true;
        try {
            Pattern p = Pattern.compile("\\s+");
            // Stays -1 until the first position row, which is how that row is told apart from
            // later ones.
            int prevIndex = -1;
            //we're looking for the position data so we can start building the frames.
            //if we encounter other data first, that's ok, we just ignore it and skip on.
            //
            //the file is read twice here: first for the positions, then for the
            //opacity, rotation and scale sections.
            //
            //first, grab the position info
            while ((line = bufferedReader.readLine()) != null) {

                // Lines before the "X pixels" header are skipped, so unrelated data ahead of the
                // positions is ignored.
                if (!searchPositions) {
                    if (line.contains("X pixels")) {
                        searchPositions = true;
                    }
                    continue;
                }

                String[] tokens = p.split(line.trim(), 0);
                //check if we've hit the end of the camera info section
                int index = -1;
                try {
                    // The first row whose first token is not an integer ends the position section.
                    index = Integer.parseInt(tokens[0]);
                } catch (NumberFormatException e) {
                    break;
                }


                // Indices must strictly increase; a repeated or lower index fails the whole parse.
                if (prevPositionFrame != null && prevPositionFrame.index >= index) {
                    Logger.e("DataAnalysis", "current index = " + index + "  less than last index = " + prevPositionFrame.index);
                    check = false;
                }

                if (!check) {
                    return false;
                }

                FrameData f = new FrameData();
                f.index = index;

                float pX = Float.parseFloat(tokens[1]);
                float pY = Float.parseFloat(tokens[2]);
                float pZ = Float.parseFloat(tokens[3]);
                f.setPosition(pX, pY, pZ);
                frames[index] = f;
                //if this is the first frame we've found, fill in any frames that preceded it
                if (prevIndex < 0) {
                    prevIndex = 0;
                    // e.g. a first row at index 3 gives frames 0, 1 and 2 the same position as
                    // frame 3.
                    for (int i = prevIndex; i < index; i++) {
                        FrameData nf = new FrameData();
                        nf.index = i;
                        nf.setPosition(pX, pY, pZ);
                        frames[i] = nf;
                    }
                } else {
                    //interpolate the positions of the frames between the previous entry and this one
                    prevIndex = prevPositionFrame.index;
                    float prevPX = prevPositionFrame.positionX;
                    float prevPY = prevPositionFrame.positionY;
                    float prevPZ = prevPositionFrame.positionZ;

                    // e.g. a previous row at index 2 with x = 10 and this row at index 5 with x =
                    // 40 gives n = 3 and a step of 10, so frames 3 and 4 get x = 20 and x = 30.
                    int n = index - prevPositionFrame.index;
                    if (n > 1) {
                        float avgDX = (pX - prevPX)/n;
                        float avgDY = (pY - prevPY)/n;
                        float avgDZ = (pZ - prevPZ)/n;
                        for (int i = 1; i < n; ++i) {
                            FrameData f2 = new FrameData();
                            f2.index = prevIndex + i;
                            f2.setPosition(prevPX + (i*avgDX),
                                    prevPY + (i*avgDY),
                                    prevPZ + (i*avgDZ));
                            frames[f2.index] = f2;
                        }
                    }
                }
                prevPositionFrame = f;
            }

            //if we didn't find our last frame, then try to fill in some default info
            //from the last frame we read
            if (prevPositionFrame != null && (prevPositionFrame.index + 1) != max) {
                // e.g. with max = 10 and a last row at index 7, frames 8 and 9 copy frame 7's
                // position; with no position rows at all, nothing is filled here and the null
                // check below fails.
                for (int i = (prevPositionFrame.index + 1); i < max; ++i) {
                    FrameData nf = new FrameData();
                    nf.index = i;
                    nf.setPosition(prevPositionFrame.positionX,
                            prevPositionFrame.positionY,
                            prevPositionFrame.positionZ);
                    frames[i] = nf;
                }
            }

            //every frame must have been created by the position pass
            for (int i = 0; i<frames.length; i++) {
                // Any empty slot, such as every slot when no position rows were found, makes the
                // parse fail.
                if (frames[i] == null) {
                    Logger.e("DataAnalysis", " data index " + i + " is null ");
                    check = false;
                    break;
                }
            }

            if (!check) {
                return false;
            }

            Logger.i("DataAnalysis", " frame data is correct");

            // Rewinds to the header end, so this pass sees the position section again; its rows
            // are ignored because only the three keyword lines start a section.
            bufferedReader.reset();

            // Attribute sections may come in any order; a keyword line opens a section and the
            // next row without an integer first token closes it.
            while ((line = bufferedReader.readLine()) != null) {
                if (!searchAttributes) {
                    if (line.contains("prefix_opacity")) {
                        // With firstAttrFrame set, the section's first row also back-fills every
                        // earlier frame instead of interpolating.
                        firstAttrFrame = true;
                        frameAttrState = FRAME_STATE_OPACITY;
                        searchAttributes = true;
                    } else if (line.contains("degrees")) {
                        firstAttrFrame = true;
                        frameAttrState = FRAME_STATE_ROTATION;
                        searchAttributes = true;
                    } else if (line.contains("X percent")) {
                        firstAttrFrame = true;
                        frameAttrState = FRAME_STATE_SCALE_PERCENT;
                        searchAttributes = true;
                    }
                    continue;
                }

                String[] tokens = p.split(line.trim(), 0);
                int index = -1;
                try {
                    index = Integer.parseInt(tokens[0]);
                } catch (NumberFormatException e) {
                    //end of the section: fill the remaining frames with the last value read
                    if (prevAttrFrame != null && (prevAttrFrame.index + 1) != max) {
                        // prevAttrFrame is not cleared when a section ends, but the next section's
                        // first row back-fills instead of interpolating, so values are never
                        // blended across sections.
                        for (int i = (prevAttrFrame.index + 1); i < max; ++i) {
                            FrameData nf = frames[i];
                            switch (frameAttrState) {
                                case FRAME_STATE_OPACITY: {
                                    nf.setOpacity(prevAttrFrame.opacity);
                                }
                                break;

                                case FRAME_STATE_ROTATION: {
                                    nf.setRotation(prevAttrFrame.rotation);
                                }
                                break;

                                case FRAME_STATE_SCALE_PERCENT: {
                                    nf.setScale(prevAttrFrame.scaleX,
                                            prevAttrFrame.scaleY,
                                            prevAttrFrame.scaleZ);
                                }
                                break;
                            }
                        }
                    }
                    firstAttrFrame = false;
                    searchAttributes = false;
                    continue;
                }

                // Values are stored as read, so the "X percent" scale numbers are kept in the
                // file's units without conversion.
                FrameData f = frames[index];

                switch (frameAttrState) {
                    case FRAME_STATE_OPACITY: {
                        float opacity = Float.parseFloat(tokens[1]);
                        f.setOpacity(opacity);
                        if (firstAttrFrame) {
                            for (int i = 0; i < index; i++) {
                                frames[i].setOpacity(opacity);
                            }
                        } else if (prevAttrFrame != null) {
                            float prevOpacity = prevAttrFrame.opacity;

                            // e.g. a previous row at index 4 with opacity 100 and this row at
                            // index 6 with opacity 50 gives n = 2 and a step of -25, so frame 5
                            // gets 75; a non-increasing index gives n <= 1 and no interpolation.
                            int n = index - prevAttrFrame.index;
                            if (n > 1) {
                                float avgDOpacity = (opacity - prevOpacity) / n;
                                for (int i = 1; i < n; ++i) {
                                    frames[(prevAttrFrame.index + i)].setOpacity(prevOpacity + (i * avgDOpacity));
                                }
                            }
                        }
                    }
                    break;

                    case FRAME_STATE_ROTATION: {
                        float rotation = Float.parseFloat(tokens[1]);
                        f.setRotation(rotation);
                        if (firstAttrFrame) {
                            for (int i = 0; i < index; i++) {
                                frames[i].setRotation(rotation);
                            }
                        } else if (prevAttrFrame != null) {
                            //interpolate between actual frame data
                            float prevRotation = prevAttrFrame.rotation;
                            // Same scheme as opacity: frames strictly between the two rows get
                            // evenly spaced rotations, and adjacent rows (n = 1) need none.
                            int n = index - prevAttrFrame.index;
                            if (n > 1) {

                                float avgDRotation = (rotation - prevRotation) / n;

                                for (int i = 1; i < n; ++i) {
                                    frames[(prevAttrFrame.index + i)].setRotation(prevRotation + (i * avgDRotation));
                                }
                            }
                        }
                    }
                    break;

                    case FRAME_STATE_SCALE_PERCENT: {
                        float scaleX = Float.parseFloat(tokens[1]);
                        float scaleY = Float.parseFloat(tokens[2]);
                        float scaleZ = Float.parseFloat(tokens[3]);
                        f.setScale(scaleX, scaleY, scaleZ);

                        if (firstAttrFrame) {
                            for (int i = 0; i < index; i++) {
                                frames[i].setScale(scaleX, scaleY, scaleZ);
                            }
                        } else if (prevAttrFrame != null) {
                            float prevScaleX = prevAttrFrame.scaleX;
                            float prevScaleY = prevAttrFrame.scaleY;
                            float prevScaleZ = prevAttrFrame.scaleZ;

                            // Each axis is interpolated on its own with the same per-frame step
                            // count n.
                            int n = index - prevAttrFrame.index;
                            if (n > 1) {
                                float avgDPctX = (scaleX - prevScaleX)/n;
                                float avgDPctY = (scaleY - prevScaleY)/n;
                                float avgDPctZ = (scaleZ - prevScaleZ)/n;

                                for (int i = 1; i < n; ++i) {
                                    frames[(prevAttrFrame.index + i)].setScale(prevScaleX + (i * avgDPctX),
                                            prevScaleY + (i * avgDPctY),
                                            prevScaleZ + (i * avgDPctZ));
                                }
                            }
                        }
                    }
                    break;
                }
                // Later rows in this section interpolate from this frame, and the end-of-section
                // fill copies from it.
                firstAttrFrame = false;
                prevAttrFrame = f;
            }

            //a section that runs to the end of the file is filled with its last value read
            if (searchAttributes && prevAttrFrame != null && (prevAttrFrame.index + 1) != max) {
                // Only runs when the file ends while a section is still open; a section closed by
                // a non-integer row was already filled in the catch block above.
                for (int i = (prevAttrFrame.index + 1); i < max; ++i) {
                    switch (frameAttrState) {
                        case FRAME_STATE_OPACITY:
                            frames[i].setOpacity(prevAttrFrame.opacity);
                            break;
                        case FRAME_STATE_ROTATION:
                            frames[i].setRotation(prevAttrFrame.rotation);
                            break;
                        case FRAME_STATE_SCALE_PERCENT:
                            frames[i].setScale(prevAttrFrame.scaleX,
                                    prevAttrFrame.scaleY,
                                    prevAttrFrame.scaleZ);
                            break;
                    }
                }
            }

            //every frame must still be present after the attribute pass
            for (int i = 0; i<frames.length; i++) {
                if (frames[i] == null) {
                    Logger.e("DataAnalysis", "again  data index " + i + " is null ");
                    check = false;
                    break;
                }
            }

            if (!check) {
                return false;
            }

            Logger.i("DataAnalysis", " frame data is over");
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a new map on each call; after the "Word" line every remaining line up to the end of
     * the file is treated as a possible entry.
     */
    private boolean parseWords(BufferedReader bufferedReader) {
        words = new LinkedHashMap<>();
        String line;
        try {
            boolean search = false;
            Pattern p = Pattern.compile("---");
            while ((line = bufferedReader.readLine()) != null) {
                if (!search) {
                    if (line.contains("Word")) {
                        search = true;
                    }
                    continue;
                }

                // e.g. "1.5---Hello" gives time 1.5 and word "hello"; Float.parseFloat ignores
                // whitespace around the time.
                String[] tokens = p.split(line.trim(), 0);
                try {
                    float time = Float.parseFloat(tokens[0]);
                    String word = tokens[1].toLowerCase();
                    // A repeated time replaces the earlier word but keeps its first position in
                    // the map's iteration order.
                    words.put(time, word);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                    //lines that don't start with a time are skipped
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Logger.i("DataAnalysis", " audio data is correct");
        return true;
    }

}
