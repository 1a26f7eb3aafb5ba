package com.garbelio.webcam;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.garbelio.webcam.utils.CamPreview;
import com.garbelio.webcam.utils.Consts;
import com.garbelio.webcam.utils.Logger;
import com.garbelio.webcam.utils.RejectedException;
import com.garbelio.webcam.utils.Utils;
import com.garbelio.webcam.utils.YuvImage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Single camera owner: commands arrive as Messages on Rolling's handler, and preview frames are
 * encoded once into previewFrame and shared by all writer threads.
 */
public class CameraThread implements Camera.PreviewCallback, Handler.Callback {
    public static final CameraThread singleton = new CameraThread();
    private CameraThread()
    {
    }

    public static void PostMessage(int cmd, Object o)
            throws RejectedException
    {
        Message msg = new Message();
        msg.what = cmd;
        msg.obj = o;
        PostMessage(msg, 0);
    }

    /**
     * Rejects new commands while stopping is set. After each send, messages parked in
     * waitingMessages are sent too, so they only go out when some other message is posted.
     */
    public static void PostMessage(Message msg, int delay)
            throws RejectedException
    {
        if(singleton.stopping)
            throw new RejectedException();

        if(delay <= 0) {
            Rolling.self.mHandler.sendMessage(msg);
        } else {
            Rolling.self.mHandler.sendMessageDelayed(msg, delay);
        }
        // and flush the waiting list
        for(Message location_message : waitingMessages) {
            Rolling.self.mHandler.sendMessage(location_message);
        }
        waitingMessages.clear();
    }

    private boolean stopping = false;
    public int connections;
    public Camera mCamera;
    static ArrayList<DataOutputStream> jpgList = new ArrayList<DataOutputStream>();
    static ArrayList<DataOutputStream> fsList = new ArrayList<DataOutputStream>();
    static ArrayList<DataOutputStream> fsafList = new ArrayList<DataOutputStream>();
    boolean mStartFS = false;
    boolean mStartFSAF = false;
    static ArrayList<Message> waitingMessages = new ArrayList<Message>();

    JPGThread jpgWriterThread = null;
    List<Thread> mjpgWriterThreads = new ArrayList<Thread>();

    byte[] mCameraData;

    static final String boundary = "Ba4oTvQMY8ew04N8dcnM";
    Camera.Size mCameraSize;
    int jpegQuality;
    Utils.CameraCallback camWrapper;

    public static boolean torch = false;

    /**
     * Latest encoded JPEG. stamp is bumped under its own lock on every new frame, so a reader that
     * remembers the last stamp it saw can wait for a newer picture.
     */
    volatile byte[] previewFrame = new byte[0];
    AtomicLong stamp = new AtomicLong(1);

    /**
     * Caller must hold the stamp lock, because wait() needs the monitor. Returns at most one wait
     * later, so a spurious wakeup can hand back the same frame.
     */
    byte[] getLastPicture(long lastStamp) throws InterruptedException {
        if(stamp.get() <= lastStamp) {
            Logger.log("waiting...");
            stamp.wait();
        }
        byte[] jpg = previewFrame;
        return jpg;
    }

    long lastFrame = 0;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        boolean encodeIt = true;
        Logger.log("New frame");

        // first of all, try to drop out frames in order to meet requested FPS limit
        int fps = Consts.getIntProp(Consts.IntProp.Fps);
        long now = System.currentTimeMillis();
        // Both -1 and 0 mean no limit. shouldtake is 1000000 / fps, compared against milliseconds:
        // with fps 10 that is 100000 ms, so after the first frame most frames are skipped.
        if(fps != -1 && fps != 0) {
            long passed = now - lastFrame;
            int shouldtake = 1000000 / fps;
            if(passed < shouldtake) {
                Logger.log("Frame came too soon. Ignoring.");
                encodeIt = false;
            } else {
                lastFrame = now;
            }
        }

        synchronized(mjpgWriterThreads) {
            synchronized(jpgList) {
                // Only MJPG and single-JPG clients count toward encoding. With none connected, the
                // compression work is skipped.
                int clients = mjpgWriterThreads.size() + jpgList.size() ;
                if(connections != clients) {
                	connections = clients;
                    Rolling.self.setConnectionCount(connections);
                }

                Logger.log("Clients ", clients);

                if(clients == 0)
                    encodeIt = false;
            }
        }

        if(encodeIt) {
            Logger.log("Compress");
            byte[] jpg = YuvImage.Compress(data, mCameraSize.width, mCameraSize.height, jpegQuality);
            Logger.log("Compress OK");
            synchronized (stamp) {
                previewFrame = jpg;
                stamp.incrementAndGet();
                Logger.log("G2G");
                stamp.notifyAll();
                Logger.log("Ready");
            }
        } else {
            Logger.log("Skipping");
        }

        // A full-resolution request swaps to a fresh camera with the photo size set and a
        // PhotoPreviewCallback, and the flags are cleared so this happens once per request batch.
        if(mStartFS || mStartFSAF) {
            // reopen the camera for taking a full-resolution photo
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = Utils.openCamera();

            Consts.Dimensions dims = Consts.getDimProp(Consts.DimProp.Photo);
            if(dims != null) {
                Camera.Parameters ps = mCamera.getParameters();
                ps.setPictureSize(dims.w, dims.h);
                mCamera.setParameters(ps);
            }

            try {
                mCamera.setPreviewDisplay(CamPreview.self.mHolder);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            PhotoPreviewCallback pc = new PhotoPreviewCallback();
            pc.doaf = mStartFSAF;
            mStartFS = false;
            mStartFSAF = false;
            mCamera.setPreviewCallback(pc);
            mCamera.startPreview();
        }
        // Hands the buffer back to the camera so the next preview frame has somewhere to land.
        Utils.addCallbackBuffer(camWrapper, mCameraData);
    }

    /**
     * Writes the same JPEG to every stream and closes each one, ignoring write errors. The list is
     * copied first, and run() executes on the calling thread, not a new one.
     */
    void sendPictures(List<DataOutputStream> fsList, byte[] data)
    {
        if(data == null || data.length == 0)
            return;
        final byte[] jpgData = data;
        final ArrayList<DataOutputStream> threadArray = new ArrayList<DataOutputStream>();
        for(DataOutputStream ds: fsList)
            threadArray.add(ds);
        Thread servingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(DataOutputStream ds: threadArray) {
	                try {
	                    Logger.log("Now sending FR");
	                    ds.write(jpgData, 0, jpgData.length);
	                    Logger.log("OK FR!");
	                } catch (IOException ex) {
	                    Logger.log("FAIL FR!");
	                }
	                try {
	                    ds.close();
	                } catch (IOException e) {}
	            }
			}
		});
        servingThread.run();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // When the Audio property is 2, every camera command is ignored.
        if(Consts.getIntProp(Consts.IntProp.Audio) == 2) {
            return false;
        }

        switch(msg.what) {
        case 0:
            Logger.log("Starting MJPG");
            synchronized(mjpgWriterThreads) {
                MjpgThread newThread = new MjpgThread((DataOutputStream)msg.obj);
                mjpgWriterThreads.add(newThread);
                newThread.start();
                Logger.log("Started MJPG");
            }

            break;
        case 1:
            Logger.log("Starting JPG");
            synchronized(jpgList) {
                jpgList.add((DataOutputStream)msg.obj);
            }
            break;
        case 2:
            Logger.log("Setting preview");
            try {
                SurfaceHolder holder = (SurfaceHolder) msg.obj;
                if(mCamera != null)
                    mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
            }
            break;
        case 3:
            Logger.log("Focusing");
            Utils.cancelAutoFocus(mCamera);
            mCamera.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean success, Camera camera)
                {
                }
            });
            break;
        case 4:
            Logger.log("Stopping");
            stopping = true;
            if(mCamera != null) {
                // Detaches the preview callback before release so no frame reaches this object for
                // a camera that is gone.
                Utils.setPreviewCallbackWithBuffer(camWrapper.cam, null, mCameraData != null);
                mCamera.stopPreview();
                mCamera.release();
            }
            mCamera = null;
            mCameraData = null;
            previewFrame = new byte[0];

            if (jpgWriterThread != null) {
                jpgWriterThread.interrupt();
                jpgWriterThread = null;
            }
            

            // Writer threads blocked in getLastPicture get an InterruptedException and close their
            // own streams.
            for(Thread t_l: mjpgWriterThreads) {
                t_l.interrupt();
            }
            break;
        case 5:
            Logger.log("Enabling torch");
            Utils.setTorch(mCamera, true);
            torch = true;
            break;
        case 6:
            Logger.log("Disabling torch");
            Utils.setTorch(mCamera, false);
            torch = false;
            break;
        case 7:
            // Start: clears stopping, starts the single-JPG writer if it is absent, reopens the
            // camera with the configured size, focus, fps and torch, then sizes the callback
            // buffer.
            stopping = false;
            Logger.log("Start camera");
            if (jpgWriterThread == null) {
                jpgWriterThread = new JPGThread();
                jpgWriterThread.start();
            }


            Logger.log("Boot camera");
            if (mCamera != null) {
                try {
                    mCamera.release();
                    mCamera = null;
                } catch (Exception e3) {
                    Logger.log("Camera failure", e3);
                }
            }

            jpegQuality = Consts.getIntProp(Consts.IntProp.Quality) + 1;
            Camera.Parameters p;
            Consts.Dimensions s;
            try {
                mCamera = Utils.openCamera();
                p = mCamera.getParameters();
                s = Consts.getDimProp(Consts.DimProp.Video);

                p.setPreviewSize(s.w, s.h);
                // Compares references, not contents, so an empty string built at run time still
                // passes this test.
                if(Consts.getStringProp(Consts.StringProp.FocusMode) != "") {
                    Utils.setFocusMode(p, Consts.getStringProp(Consts.StringProp.FocusMode));
                }

                int fps_l = Consts.getIntProp(Consts.IntProp.Fps);
                if(fps_l != -1) {
                    Utils.setFps(p, fps_l);
                }

                mCamera.setParameters(p);
                Utils.setTorch(mCamera, torch);
                mCameraSize = p.getPreviewSize();
            } catch (Exception e) {
                Logger.log("Camera fail ", e);
                stopping = true;
                Utils.displayError(Rolling.self, "Cannot open camera.");
                try {
                    // mCamera may still be null here if openCamera failed; the
                    // NullPointerException is caught.
                    mCamera.release();
                    mCamera = null;
                } catch (Exception e1) {
                }
                mCamera = null;
                break;
            }


            Logger.log("Managed Allocation");
            // The preview buffer holds 12 bits per pixel: 640x480 gives 460800 bytes.
            int size = mCameraSize.width * mCameraSize.height * 12/8;
            try {
                mCameraData = new byte[size];
            } catch(OutOfMemoryError any) {
                // non-fatal, the callback then runs without a buffer
                mCameraData = null;
            }

            camWrapper = Utils.setPreviewCallbackWithBuffer(mCamera, this, mCameraData != null);

            Logger.log("Allocation");
            YuvImage.MakeBuffer(mCameraSize.width, mCameraSize.height, Consts.getBoolProp(Consts.BoolProp.Portrait)?1:0);
            Logger.log("set Callback");
            Utils.addCallbackBuffer(camWrapper, mCameraData);
            SurfaceHolder holder_l = (SurfaceHolder) msg.obj;
            try {
                mCamera.setPreviewDisplay(holder_l);
            } catch(IOException e) {
                Logger.log("Failed to set preview");
            }
            break;
        case 8:
            Logger.log("Restarting");
            break;
        case 9:
            Logger.log("Starting FR");
            synchronized(fsList) {
                fsList.add((DataOutputStream)msg.obj);
                // Only the first queued request triggers the camera swap; later ones wait in the
                // list and receive the same photo.
                mStartFS = fsList.size() == 1;
            }
            Logger.log("FR OK");
            break;
        case 10:
            Logger.log("Starting FRAF");
            synchronized(fsafList) {
                fsafList.add((DataOutputStream)msg.obj);
                mStartFSAF = fsafList.size() == 1;
            }
            Logger.log("FRAF OK");
            break;
        case 11:
            Utils.cancelAutoFocus(mCamera);
            break;
        case 12:
            if(mCamera != null) mCamera.startPreview();
            break;
        }
        
        return false;
    }

    /**
     * Serves one-shot JPEG requests: each new frame is written to every waiting stream, each
     * stream is closed, and the list is emptied.
     */
    class JPGThread extends Thread {
        @Override
        public void run() {
            setName("JPG writer");
            
            // Starting one below the current stamp lets the first request be answered from the
            // frame already present.
            long lastStamp = stamp.get() - 1;
            while (!isInterrupted()) {
                byte[] jpg;
                synchronized (stamp) {
                    try {
                        Logger.log("JPG receive");
                        jpg = getLastPicture(lastStamp);
                    } catch (InterruptedException e) {
                        Logger.log("Interrupted JPG!");
                        break;
                    }
                    lastStamp = stamp.get();
                }
                synchronized (jpgList) {
                    for (DataOutputStream p : jpgList) {
                        Logger.log("Write JPG");
                        try {
                            p.write(jpg);
                        } catch (Exception e) {
                        }
                        Logger.log("OK JPG");
                        try {
                            p.close();
                        } catch (Exception e) {

                        }
                        Logger.log("CLOSED JPG");
                    }
                    jpgList.clear();
                }
            }
        }
    }
    
    /**
     * One per MJPG client. Each new frame is written as a multipart part followed by the boundary
     * line, until a write fails or the thread is interrupted.
     */
    class MjpgThread extends Thread {
        DataOutputStream myStream;
        public MjpgThread(DataOutputStream stream) {
            myStream = stream;
        }
        
        final void loop() {
            long lastStamp = stamp.get() - 1;

            while(!isInterrupted())
            {
                Logger.log("MJPG tick");
                byte[] jpg;
                synchronized(stamp)
                {
                    try {
                        Logger.log("MJPG receive");
                        jpg = getLastPicture(lastStamp);
                    } catch (InterruptedException e) {
                        Logger.log("Interrupted MJPG!");
                        break;
                    }
                    lastStamp = stamp.get();
                }
            
                try {
                    Logger.log("Write MJPG");
                    myStream.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                    Logger.log(".");
                    myStream.write(jpg);
                    Logger.log("..");
                    myStream.writeBytes("\r\n--"+boundary+"\r\n");
                    Logger.log("...");
                    myStream.flush();
                    Logger.log("OK MJPG");
                } catch (Exception e) {
                    Logger.log("MJPG Error", e);
                    return;
                }
            }
        }
        
        @Override
        public void run() {
            setName("MJPG writer");
            try {
                loop();
            }
            catch(Exception ex) {
                
            }
            try {
                Logger.log("Closing mjpg...");
                myStream.close();
            } catch (IOException e) {
            }
            // Leaving the list lowers the client count seen by onPreviewFrame, and encoding stops
            // when it reaches zero.
            synchronized(mjpgWriterThreads)
            {
                Logger.log("Removing myself");
                mjpgWriterThreads.remove(this);
            }
        }
    }

    class PhotoPreviewCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Without autofocus the first frame shoots at once. With autofocus one frame is let
            // pass, then focus is fired, and the shot happens on a later frame after the callback
            // sets afok.
            if(afok || !doaf) {
                mCameraData = null;
                mCamera.setPreviewCallback(null);

                // then we may shoot
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						synchronized(fsList) {
		                    synchronized(fsafList) {
		                        // restart the camera and its preview
		                        try {
		                            // Queues a camera restart and preview start before sending the
		                            // photo, so streaming resumes after the full-resolution shot.
		                            PostMessage(7, CamPreview.self.mHolder);
		                            PostMessage(12, null);
		                        } catch(RejectedException ex) {
		                            ex.printStackTrace();
		                        }
		                        sendPictures(fsList, data);
		                        sendPictures(fsafList, data);
		                        fsList.clear();
		                        fsafList.clear();
		                    }
		                }
					}
				});
            } else {
                if(afemptyframes > 0) {
                    afemptyframes--;
                    if(afemptyframes > 0) // we're not ready yet
                        return;
                    // else fire autofocus
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							afok = true;
						}
					});
                }
            }
        }
        
        public boolean doaf = false;
        boolean afok = false;
        int afemptyframes = 1;
    }
}
