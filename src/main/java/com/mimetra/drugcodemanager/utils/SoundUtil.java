/*
 * Plays spoken prompts and tones stored as raw resources through a SoundPool, often followed by a
 * vibration. init preloads every raw resource into soundSegmentHashMap, recording each clip's pool
 * id and its duration as measured by MediaPlayer. Each playSound call plays on a new thread under
 * lockObj and sleeps for each clip's length, so clips in a sequence and overlapping calls play one
 * after another. bPromptChinese chooses spoken phrases over generic success and error tones, and
 * getNumberPlayList turns 0 to 99999 into digit and unit clips. init must run first, because Load
 * and playVibrator use the stored context.
 */
package com.mimetra.drugcodemanager.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.mimetra.drugcodemanager.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class SoundUtil {
    /**
     * Holds a clip's SoundPool id together with its length in milliseconds; playSound sleeps for
     * that length so the next clip starts after this one.
     */
    static class SoundSegment {
        public int soundPoolID=0;
        public int duration=0;
        public SoundSegment(int id, int dur) {
            soundPoolID = id;
            duration = dur;
        }
    }
    static Context context;
    public static boolean bPromptChinese=false;
    public static boolean bPromptScanNumber=false;
    /**
     * Volume on a 0 to 10 scale. playSound clamps it back into that range, writing the result to
     * this field, and then divides it by 10 to get SoundPool's 0 to 1 range.
     */
    public static  float PlayVolume=5.0f;
    private static final long VIBRATE_DURATION = 200;
    private static HashMap<Integer, SoundSegment> soundSegmentHashMap = new HashMap<Integer, SoundSegment>();
    private static SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION,1);
    /**
     * Indexes 0 to 9 hold the digit clips, 10 is ten, 11 hundred, 12 thousand and 13 ten thousand.
     * getNumberPlayList relies on this order when it reaches a unit with length+8.
     */
    private static ArrayList<Integer> numberRawID = new ArrayList<Integer>();
    private static Object lockObj = new Object();

    private static boolean bHaveInit=false;
    public static void init(Context cont) {
        // Only the first call's context is kept; later calls return at once.
        if(bHaveInit)
            return;
        context = cont;
        try {
            numberRawID.add(R.raw.n0);
            numberRawID.add(R.raw.n1);
            numberRawID.add(R.raw.n2);
            numberRawID.add(R.raw.n3);
            numberRawID.add(R.raw.n4);
            numberRawID.add(R.raw.n5);
            numberRawID.add(R.raw.n6);
            numberRawID.add(R.raw.n7);
            numberRawID.add(R.raw.n8);
            numberRawID.add(R.raw.n9);
            numberRawID.add(R.raw.n10);
            numberRawID.add(R.raw.n100);
            numberRawID.add(R.raw.n1000);
            numberRawID.add(R.raw.n10000);


            // Reflection over R.raw loads every raw resource, the number clips included. An
            // exception stops the loop silently, but bHaveInit is still set, and any clip left
            // unloaded is loaded on its first play.
            Field[] fields = R.raw.class.getFields();
            for (int i = 0; i < fields.length; i++) {
                Load(fields[i].getInt(R.raw.class));
            }
        } catch (Exception e) {
        }

        bHaveInit=true;
    }

    /**
     * Like the other Play* methods, plays a spoken clip in Chinese mode or a generic tone
     * otherwise, then vibrates.
     */
    public static void PlayRegisterFail()
    {
        if(bPromptChinese)
        {
            playSound(R.raw.register_fail);
        }
        else
        {
            playSound(R.raw.error);
        }
        playVibrator();
    }
    public static void PlayRegisterSucess()
    {
        if(bPromptChinese)
        {
            playSound(R.raw.register_sucess);
        }
        else
        {
            playSound(R.raw.sucess);
        }

        playVibrator();
    }

    public static void PlayException()
    {
        if(bPromptChinese)
        {
            playSound(R.raw.exception);
        }
        else
        {
            playSound(R.raw.error);
        }

        playVibrator();
    }

    /**
     * bEnable matters only outside Chinese mode, where it picks the success tone over the error
     * tone; PlayHaveTranData below works the same way.
     */
    public static void PlayNoTranData(boolean bEnable)
    {
        if(bPromptChinese)
        {
            playSound(R.raw.notrandata);
        }
        else
        {
            if(bEnable)
            {
                playSound(R.raw.sucess);
            }
            else
            {
                playSound(R.raw.error);
            }
        }

        playVibrator();
    }

    public static void PlayHaveTranData(boolean bEnable)
    {
        if(bPromptChinese)
        {
            playSound(R.raw.have_trandata);
        }
        else
        {
            if(bEnable)
            {
                playSound(R.raw.sucess);
            }
            else
            {
                playSound(R.raw.error);
            }
        }

        playVibrator();
    }

    public static void PlayConnectFail()
    {
        if(bPromptChinese)
        {
            playSound(R.raw.connectfail);
        }
        else
        {
            playSound(R.raw.error);
        }

        playVibrator();
    }

    public static void PlayDownloadSuccess()
    {
        if(bPromptChinese)
        {
            playSound(R.raw.download_sucess);
        }
        else
        {
            playSound(R.raw.sucess);
        }

        playVibrator();
    }
    /**
     * In Chinese mode, a count outside 0 to 99999 returns before the vibration, so nothing is
     * played or felt.
     */
    public static void PlayUploadSuccess(int number)
    {
        if(bPromptChinese)
        {
            ArrayList<Integer> playList =new ArrayList<Integer>();
            if(number<0||number>99999)
                return;

            playList.add(R.raw.upload_sucess);
            getNumberPlayList(number, playList,true);
            playList.add(R.raw.a_bill_fill);
            playSound(playList);
        }
        else
        {
            playSound(R.raw.sucess);
        }

        playVibrator();
    }

    /**
     * Returns an empty list for a number outside 0 to 99999.
     */
    public static ArrayList<Integer>  getNumberPlayList(int number){
        ArrayList<Integer> playList =new ArrayList<Integer>();
        if(number<0||number>99999)
            return playList;

        // For example, 25 gives the clips for 2, ten and 5.
        getNumberPlayList(number, playList,true);
        return playList;
    }

    /**
     * Speaks the number with no vibration; an out-of-range value plays nothing.
     */
    public static void playNumber(int number)
    {
        ArrayList<Integer> playList =new ArrayList<Integer>();
        if(number<0||number>99999)
            return;

        getNumberPlayList(number, playList,true);
        playSound(playList);
    }

    /**
     * Silent unless bPromptScanNumber is set. For this 3 and total 12 the sequence is thisscan, 3,
     * a_single, totalscan, ten, 2, a_drugcode.
     */
    public static void playThisScanAndTotalScanDrugCodeNumber(int thisnumber,int totalnumber)
    {
        if(bPromptScanNumber)
        {
            ArrayList<Integer> playList =new ArrayList<Integer>();
            if(thisnumber<0||thisnumber>99999)
                return;
            if(totalnumber<0||totalnumber>99999)
                return;

            playList.add(R.raw.thisscan);
            getNumberPlayList(thisnumber, playList,true);
            playList.add(R.raw.a_single);
            playList.add(R.raw.totalscan);
            getNumberPlayList(totalnumber, playList,true);
            playList.add(R.raw.a_drugcode);
            playSound(playList);
        }
    }
    /**
     * Same as the drug-code version except that the final clip is a_barcode.
     */
    public static void playThisScanAndTotalScanBarcodeNumber(int thisnumber,int totalnumber)
    {
        if(bPromptScanNumber)
        {
            ArrayList<Integer> playList =new ArrayList<Integer>();
            if(thisnumber<0||thisnumber>99999)
                return;
            if(totalnumber<0||totalnumber>99999)
                return;

            playList.add(R.raw.thisscan);
            getNumberPlayList(thisnumber, playList,true);
            playList.add(R.raw.a_single);
            playList.add(R.raw.totalscan);
            getNumberPlayList(totalnumber, playList,true);
            playList.add(R.raw.a_barcode);
            playSound(playList);
        }
    }

    /**
     * Same pattern with the havescan opener and a single count.
     */
    public static void playHaveScanDrugCodeNumber(int number)
    {
        if(bPromptScanNumber)
        {
            ArrayList<Integer> playList =new ArrayList<Integer>();
            if(number<0||number>99999)
                return;

            playList.add(R.raw.havescan);
            getNumberPlayList(number, playList,true);
            playList.add(R.raw.a_drugcode);
            playSound(playList);
        }
    }

    public static void playHaveScanBarcodeNumber(int number)
    {
        if(bPromptScanNumber)
        {
            ArrayList<Integer> playList =new ArrayList<Integer>();
            if(number<0||number>99999)
                return;

            playList.add(R.raw.havescan);
            getNumberPlayList(number, playList,true);
            playList.add(R.raw.a_barcode);
            playSound(playList);
        }
    }


    /**
     * Recursive. It speaks the leading digit and the unit for its position, then recurses on the
     * remaining digits with bFirst false. Tracing 1005: 1, thousand, then the remainder 5 is
     * shorter than 3 digits, so a zero is added, then 5. Tracing 110: 1, hundred, then 10 with
     * bFirst false gives 1, ten, and the remainder 0 adds nothing.
     */
    private static void getNumberPlayList(int num,ArrayList<Integer> playList,boolean bFirst)
    {
        String strNum=Integer.toString(num);
        int aNum=Integer.parseInt(strNum.substring(0,1));
        if(strNum.length()==1)
        {
            // A lone 0 is spoken only when it is the whole number; a zero reached by recursion, as
            // at the end of 20, adds no clip.
            if(aNum!=0||bFirst)
                playList.add(numberRawID.get(aNum));
        }
        else
        {
            if(aNum!=0)
            {
                // Only when the whole number has two digits is a leading 1 dropped, so 12 is
                // spoken as ten, 2. Deeper in the recursion the 1 is kept, as in the 1, ten of
                // 110.
                if(strNum.length()==2&&bFirst)
                {
                    if(aNum!=1)
                    {
                        playList.add(numberRawID.get((aNum)));
                    }
                }
                else
                {
                    playList.add(numberRawID.get((aNum)));
                }

                // Length 2 maps to index 10 (ten), 3 to 11, 4 to 12 and 5 to 13. A sixth digit
                // would index past the list, which is why every public caller rejects values above
                // 99999.
                playList.add(numberRawID.get((strNum.length()+8)));//加“十” “百” “千” “万”
            }
            int iNextNum=Integer.parseInt(strNum.substring(1,strNum.length()));
            // Parsing the remainder drops its leading zeros ("005" becomes 5). A single zero is
            // spoken for the whole gap, and none when nothing follows it (100).
            if(iNextNum!=0&&Integer.toString(iNextNum).length()<(strNum.length()-1))
            {
                playList.add(numberRawID.get(0));
            }
            getNumberPlayList(iNextNum, playList,false);
        }
    }

    /**
     * Plays a tone with no vibration; playPrompt adds the vibration.
     */
    public static void playBeep(boolean bSuccess) {
        if (bSuccess) {
            if(bPromptChinese)
            {
                playSound(R.raw.sucess_chinese);
            }
            else
            {
                playSound(R.raw.sucess);
            }
        }
        else
        {
            if(bPromptChinese)
            {
                playSound(R.raw.error_chinese);
            }
            else
            {
                playSound(R.raw.error);
            }
        }
    }

    public static void playVibrator() {
        // context is set only by init, so calling this before init fails.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    public static void playPrompt(boolean bSuccess)
    {
        playBeep(bSuccess);
        playVibrator();
    }



    /**
     * Each call starts its own thread. Threads take lockObj in turn, so a second call waits until
     * the first clip's duration has elapsed. A clip that cannot be loaded is silently skipped.
     */
    public static void playSound(final int rawResID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lockObj) {
                    try {

                        if(PlayVolume<0)
                            PlayVolume=0;
                        if(PlayVolume>10)
                            PlayVolume=10;
                        float fVol=PlayVolume/10.0f;
                        SoundSegment soundSegment = soundSegmentHashMap.get(rawResID);
                        if (soundSegment == null) {
                            Load(rawResID);
                            soundSegment = soundSegmentHashMap.get(rawResID);
                            if(soundSegment==null)
                                return;
                        }
                        soundPool.play(soundSegment.soundPoolID, fVol, fVol, 1, 0, 1f);

                        // SoundPool.play returns at once. Sleeping for the clip length while
                        // holding the lock is what keeps queued clips from overlapping.
                        Thread.sleep(soundSegment.duration);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Plays the list in order under the same lock as single clips. A clip that fails to load, or
     * that throws, is skipped and the rest still play.
     */
    public static void playSound(final ArrayList<Integer> playList) {
        if(playList==null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lockObj) {
                    if(PlayVolume<0)
                        PlayVolume=0;
                    if(PlayVolume>10)
                        PlayVolume=10;
                    float fVol=PlayVolume/10.0f;

                    for (int i = 0; i < playList.size(); i++) {
                        try {
                            SoundSegment soundSegment = soundSegmentHashMap.get(playList.get(i));
                            if (soundSegment == null) {
                                Load(playList.get(i));
                                soundSegment = soundSegmentHashMap.get(playList.get(i));
                                if(soundSegment==null)
                                    continue;
                            }

                            soundPool.play(soundSegment.soundPoolID, fVol, fVol, 1, 0, 1f);

                            Thread.sleep(soundSegment.duration);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * MediaPlayer is prepared only to read the clip's duration in milliseconds and is then
     * released; the SoundPool holds the playable copy. On an IOException nothing is stored, so
     * each later play of that resource tries loading it again.
     */
    private static void Load(int rawResID) {
        // Already-loaded ids are skipped, so init's loop and lazy loads during play never load a
        // clip twice.
        if (!soundSegmentHashMap.containsKey(rawResID)) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                AssetFileDescriptor file = context.getResources().openRawResourceFd(rawResID);
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.prepare();
                int soundPoolID = soundPool.load(context, rawResID, 1);

                soundSegmentHashMap.put(rawResID, new SoundSegment(soundPoolID, mediaPlayer.getDuration()));

                mediaPlayer.release();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
