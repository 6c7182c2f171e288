/*
 * Drives a phone's built-in IR transmitter through the CIRControl library, and falls back to
 * ReflectedCIRControl when the direct control cannot be created. initIr builds a main-looper
 * handler that receives learn results, then posts control startup onto the application handler;
 * initPending stops waitForIRCode and sendCommand from queuing a second init meanwhile. sendIRCode
 * turns a code string, either comma-separated decimal or space-separated hex words, into an
 * HtcIrData frame, and sendCommand posts it to that same handler, so sends, learn callbacks and
 * learn requests all run on the main thread. releaseResources stops and clears both controls, and
 * the next send or learn re-runs initIr.
 */
package com.cydero.remot.model.ir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;
import com.htc.htcircontrol.ReflectedCIRControl;
import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.CodeProcessor;
import com.cydero.remot.wifi.util.Debug;

public class HtcIR extends IRCommunication {

    /**
     * Set to null when the CIRControl constructor or start throws; rmControl is then used in its
     * place.
     */
    public transient CIRControl mControl;
    transient Handler handler = null;
    transient CodeProcessor processor = new CodeProcessor();
    /**
     * Static, so the startup failure's stack trace is printed once per process rather than once
     * per instance.
     */
    static boolean printedException2 = false;
    static boolean printedException = false;

    /**
     * Returns false for a trimmed comma-separated code with fewer than 20 fields. It also returns
     * false when three or more fields after the first exceed 999 and there are fewer than 40
     * fields. Fields that fail to parse are skipped, and any other failure, such as a null string,
     * falls through to true. Example: 25 fields holding 1200, 1500 and 3000 give badNums 3, and 25
     * < 40, so the result is false.
     */
    public static boolean isCodeValid(String s){
        try {
            if((s = s.trim()).split(",").length < 20){
                return false;
            }
            String[] intz = s.split(",");
            int badNums = 0;
            for(int i = 1; i < intz.length; i ++ ){
                try {
                    if(Integer.parseInt(intz[i]) > 999){
                        badNums++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(badNums >= 3 && intz.length < 40){
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True while a learn request is outstanding; a learned code clears it, and a send cancels the
     * pending learn first.
     */
    private transient boolean isLearning;

    /**
     * Volatile because the task posted to the application handler clears it, while waitForIRCode
     * and sendCommand read it.
     */
    private transient volatile boolean initPending;

    /**
     * Limits the hex retry in sendIRCode to one level: a failing hex attempt falls back to the
     * comma path, which then sees this flag set and returns.
     */
    private transient boolean retryingHex;

    public transient ReflectedCIRControl rmControl;

    /**
     * Strings with too few comma or space separators for isValidIR are passed through
     * CodeProcessor.process with encKey; any other string is used as given.
     */
    private String formatCode(String id4){
        if( !Strings.isValidIR(id4) ){
            id4 = CodeProcessor.process(id4, CodeProcessor.encKey);
        }
        return id4;
    }

    public HtcIR(){
        this(ApplicationContext.getAppContext());
    }

    /**
     * Receiver from the latest waitForIRCode call; learned codes and the restarted learning after
     * a failure both go to it.
     */
    transient IRCodeReceiver codeReceiver;

    public HtcIR(Context c){
        initIr();
    }

    public void initIr(){
        // Main-looper handler given to the controls; a message with what 1 carries a learn result,
        // read from its data bundle under Result.
        handler = new Handler(Looper.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        HtcIrData mLearntKey = (HtcIrData) msg.getData().getSerializable("Result");
                        if (codeReceiver != null && mLearntKey != null && mLearntKey.getFrame() != null) {
                            StringBuilder l = new StringBuilder();
                            // Learned codes are written as the frequency, then each frame value,
                            // every one followed by a comma. For example, 38000 with [100, 200]
                            // gives "38000,100,200,", the comma form that sendIRCode parses.
                            l.append(mLearntKey.getFrequency() + ",");
                            for(int f : mLearntKey.getFrame()){
                                l.append(f + ",");
                            }

                            Debug.d("HTC RECORD", l.toString());
                            isLearning = false;

                            codeReceiver.onIRCodeReceived(mLearntKey.getRepeatCount(), l.toString());
                        } else {
                            String learnErrorStr = "";
                            // arg1 only selects the logged text; unknown codes log an empty
                            // message, and learning restarts in every failure case.
                            switch (msg.arg1) {
                                case 4:
                                    learnErrorStr = "Learn IR Error: ERR_IO_ERROR";
                                    break;
                                case 20:
                                    learnErrorStr = "Learn IR Error: ERR_LEARNING_TIMEOUT";
                                    break;
                                case 25:
                                    learnErrorStr = "Learn IR Error: ERR_PULSE_ERROR";
                                    break;
                                case 23:
                                    learnErrorStr = "Learn IR Error: ERR_OUT_OF_FREQ";
                                    break;
                                default:
                                    learnErrorStr = "";
                            }
                            Log.e("#error learn", " " + learnErrorStr);
                            // learning failed, start listening again
                            waitForIRCode(codeReceiver);
                        }
                        break;

                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };
        // Set before posting, so calls made before the task runs do not queue another init.
        initPending = true;
        // The control is constructed and started on the application handler rather than on the
        // caller's thread.
        ApplicationContext.getAppContext().handler.post(new Runnable(){

            @Override
            public void run() {

                try{
                    mControl = new CIRControl(ApplicationContext.getAppContext(), handler);
                    mControl.start();
                }
                catch(Exception e){

                    if(!printedException){
                        e.printStackTrace();
                        printedException = true;
                    }

                    mControl = null;
                    // fall back to the reflection based control
                    rmControl = new ReflectedCIRControl(ApplicationContext.getAppContext(), handler);
                    rmControl.start();
                }
                finally {
                    // Cleared whichever branch ran, so a later call finding both controls null can
                    // start initIr again.
                    initPending = false;
                }

            }

        });
    }

    /**
     * Zero-pads to at least four uppercase hex digits; for example, 109 gives "6d", which becomes
     * "006D". Values above FFFF keep all their digits.
     */
    private static String toHex(int i){
        String res = Integer.toHexString(i);
        while(res.length() < 4){
            res = "0" + res;
        }
        return res.toUpperCase();
    }


    @Override
    public void sendIRCode(String code, int repeatCount, boolean useHex) throws InfraredException {
        String ir = formatCode(code);
        if (repeatCount < 1){
            repeatCount = 1;
        }
        if (repeatCount > 255) {
            repeatCount = 254;
        }
        // Hex form: the string is split on spaces after collapsing double spaces. Word 1 gives the
        // frequency, words 0, 2 and 3 are skipped, and each word from index 4 on is one hex
        // duration. Any parse or index failure resends the same string through the comma path.
        if(useHex){
            try {
                String[] codes = ir.replaceAll("  ", " ").split(" ");

                // With fewer than four words the array size is negative, and the catch below
                // handles it.
                int[] mod = new int[codes.length - 4];

                int freq = getFrequency(codes[1]);

                for (int i = 4; i < codes.length; i += 1) {
                    mod[i - 4] = Integer.parseInt(codes[i], 16);
                }
                HtcIrData ird = new HtcIrData(repeatCount, freq, mod);

                sendCommand(ird);

                return;

            } catch (Exception e) {
                sendIRCode(ir, repeatCount, false);
                return;
            }
        }
        // Comma form: field 0 is the frequency in decimal, and the remaining fields are durations.
        String[] intz = ir.split(",");
        int freq;
        try {
            freq = Integer.parseInt(intz[0]);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // An unparsable first field is retried as hex once, only when there are more than
                // 20 space-separated words; otherwise nothing is sent.
                if(ir.split(" ").length > 20 && !retryingHex){
                    retryingHex = true;
                    try {
                        sendIRCode(ir, repeatCount, true);
                    } finally {
                        retryingHex = false;
                    }
                }
            } catch (Exception e2) {
            }
            return;
        }

        // An odd number of durations gets a trailing 254 so the frame has even length; for
        // example, "38000,100,200,300" yields [100, 200, 300, 254].
        int len = intz.length - 1;
        boolean lenChanged = false;
        if(len % 2 ==  1){
            len ++;
            lenChanged = true;
        }
        int[] mod = new int[len];
        if(lenChanged){
            mod[len-1] = 254;
        }
        // A non-numeric duration throws NumberFormatException out of this method.
        for(int i = 1; i < intz.length; i++ ){
            mod[i-1] = Integer.parseInt(intz[i]);
        }

        // Frequencies below 24001 are raised to 24001; for example, 0 is sent at 24001.
        if (freq < 24001) {
            freq = 24001;
        }

        HtcIrData ird = new HtcIrData(repeatCount, freq, mod);
        Log.d("Smart IR Remote", "HTC 3 null, trying new");
        sendCommand(ird);

    }

    @Override
    public boolean supportsIRLearning() {
        return true;
    }

    @Override
    public void waitForIRCode(final IRCodeReceiver receiver) {
        codeReceiver = receiver;
        isLearning = true;

        if (mControl == null && rmControl == null && !initPending) {
            initIr();
        }
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1000l);
                }catch (Exception e){}

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mControl != null){
                            mControl.learnIRCmd(30);
                        } else if(rmControl != null){
                            rmControl.learnIRCmd(30);
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Runs on the main handler, so transmits are ordered with learn results and learn requests.
     */
    private class SendRunnable implements Runnable {

        private HtcIrData ird;

        public SendRunnable(HtcIrData cmd) {
            this.ird = cmd;
        }

        @Override
        public void run() {
            try {
                if(mControl != null){
                    if(!mControl.isStarted()){
                        Log.d("Smart IR Remote", "HTC 3 wasn't started, starting");
                        mControl.start();
                        // Polls every 10 ms; after 51 checks, about half a second, it stops
                        // waiting and transmits anyway.
                        int tries = 0;
                        while(!mControl.isStarted()){
                            tries++;

                            try {
                                Thread.sleep(10l);
                            } catch (Exception e) {
                            }

                            if(tries > 50){
                                Log.d("Smart IR Remote", "HTC 3 bored of waiting, stopping now");
                                break;
                            }
                            Log.d("Smart IR Remote", "HTC 3 waiting to start");
                        }
                    }
                    // A pending learn is cancelled before transmitting, and isLearning is cleared
                    // so the next send skips the cancel.
                    if(isLearning){
                        mControl.cancelCommand();
                        isLearning = false;
                    }
                    Log.d("Smart IR Remote", "transmitting HTC 1 command");
                    mControl.transmitIRCmd(ird, false);

                } else if(rmControl != null){
                    Log.d("Smart IR Remote", "transmitting HTC 2 command");
                    rmControl.transmitIRCmd(ird, false);
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }

    }

    /**
     * Re-runs initIr when both controls are gone and no init is queued, for example after
     * releaseResources. The command is still posted and runs against whichever control exists at
     * that time.
     */
    private void sendCommand(HtcIrData ird) {
        if (mControl == null && rmControl == null && !initPending) {
            initIr();
        }

        handler.post(new SendRunnable(ird));
    }

    /**
     * Divides one million by 0.241246 times the hex word, truncating the result. For example,
     * "006D" is 109; 0.241246 × 109 ≈ 26.296, and 1000000 / 26.296 ≈ 38028.9, which gives 38028. A
     * word of 0 divides by zero to infinity, which casts to Integer.MAX_VALUE; non-hex input
     * throws NumberFormatException.
     */
    public static int getFrequency(String hex) {
        Integer result = (int) (1000000 / (0.241246 * Integer
                .parseInt(hex, 16)));
        return result;
    }

    @Override
    public String processCode(String code) {
        return code;
    }

    @Override
    public void releaseResources() {
        try {
            if(mControl != null){
                mControl.stop();
                mControl = null;
            }
            if(rmControl != null){
                rmControl.stop();
                rmControl = null;
            }
        } catch (Exception ee) {
        } catch (Error ee){

        }
    }

}
