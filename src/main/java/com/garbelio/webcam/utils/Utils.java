/*
 * Static helpers for the legacy android.hardware.Camera API: they open the front camera through
 * whichever mechanism a one-time probe detected, and they pick preview frame rates, sizes and
 * focus modes and attach preview callbacks with or without reused buffers. Most camera features
 * are reached by reflection, so a method the platform lacks is caught and treated as unsupported.
 * probeffc records its finding in the static ffcStyle, and openCamera reads that field on every
 * later call. The class also builds HTTP response headers and interprets typed command strings
 * that toggle debug logging, request a license, or set and reset the typed properties held in
 * Consts.
 */
package com.garbelio.webcam.utils;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.Consts.BoolProp;
import com.garbelio.webcam.utils.Consts.DimProp;
import com.garbelio.webcam.utils.Consts.IntProp;
import com.garbelio.webcam.utils.Consts.StringProp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	public static enum FFCStyles {NotProbed, None, Android23, HTC, Samsung, Motorola};
	/**
	 * Stays NotProbed until probeffc runs, so openCamera probes at most once unless this is reset.
	 */
	public static FFCStyles ffcStyle = FFCStyles.NotProbed;
	/**
	 * Pairs a camera with its reflected addCallbackBuffer method; a null method means buffered
	 * preview is off, and addCallbackBuffer then does nothing.
	 */
	public static class CameraCallback{
		Method addBufferMethod;
		public Camera cam;
	}
	static {
		// Runs when Utils is first initialized, so any first use of the class requires these
		// native libraries to be loadable.
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("yuvenc");
	}
	public static Camera openCamera(){
		Camera c;
		Boolean ffc = Consts.getBoolProp(BoolProp.FFC);
		
		if(ffc){
			// Probing needs an open camera, so a temporary default camera is opened, probed and
			// released before the camera that is returned is opened.
			if (ffcStyle == FFCStyles.NotProbed){
				Camera probe = Camera.open();
				probeffc(probe);
				probe.release();
			}
			switch (ffcStyle){
				case None:
					c = Camera.open();
					break;
				case Android23:
					try {
						// Opens camera id 1 through Camera.open(int); if that method is missing or
						// the call fails, the default camera is opened instead.
						Method m = Camera.class.getMethod("open", int.class);
						c = (Camera) m.invoke(null, 1);
					} catch (Exception e) {
						c = Camera.open();
					}
					break;
				case HTC:
					try {
						Class<?> FrontFacingCamera = Class.forName("android.hardware.HtcFrontFacingCamera");
				        Method getCamera = FrontFacingCamera.getDeclaredMethod("getCamera");
				        c = (Camera) getCamera.invoke(null);
					} catch (Exception e) {
						c = Camera.open();
					}
					break;
				case Motorola:
					try {
						Class<?> ffc1 = Class.forName("com.motorola.hardware.frontcamera.FrontCamera");
						Method getFrontCamera = ffc1.getDeclaredMethod("getFrontCamera");
						c = (Camera)getFrontCamera.invoke(null, (Object[])null);
					} catch (Exception e) {
						c = Camera.open();
					}
					break;
				case Samsung:
					c = Camera.open();
					c.getParameters().set("camera-id",2);
					break;
				default:
					c = Camera.open();
					break;
			}
		} else {
			c = Camera.open();
		}
		return c;
	}
	
	@SuppressWarnings("unchecked")
	public static List<int[]> getSupportedPreviewFpsRange(Camera.Parameters c){
		List<int[]> list=null;
		try {
			Method ps;
			ps = Camera.Parameters.class.getMethod("getSupportedPreviewFpsRange");
			list = (List<int[]>) ps.invoke(c);
		} catch (Exception e) {
			Log.i("WebCam","getSupportedPreviewFpsRange not supported");
		}
		return list;
	}
	@SuppressWarnings("unchecked")
	public static List<Integer> getSupportedPreviewFrameRates(Camera.Parameters c){
		List<Integer> list = null;
		try {
			Method ps;
			ps = Camera.Parameters.class.getMethod("getSupportedPreviewFrameRates");
			list = (List<Integer>)ps.invoke(c);
			if(list!=null){
				for(int i=0;i<list.size();++i){
					// Scales each rate by 1000 so it matches the units of the fps-range lists,
					// e.g. 15 becomes 15000; the returned list is changed in place.
					list.set(i,list.get(i)*1000);
				}
			}
		} catch (Exception e) {
			Log.i("WebCam","getSupportedPreviewFrameRates not supported");
			list = null;
		}
		return list;
	}
	
	/**
	 * Starts at 30, takes the current preview rate if readable, then raises it to the largest
	 * range maximum or, when no ranges exist, to the largest scaled frame rate.
	 */
	public static int getMaxFps(Camera.Parameters c){
		int maxfps=30;
		try{
			maxfps = c.getPreviewFrameRate();
		}catch(Exception e){}
		try{
			List<int[]> pfrr = getSupportedPreviewFpsRange(c);			
			if(pfrr!=null && pfrr.size()!=0){
				for(int[]fr:pfrr){
					maxfps = Math.max(fr[1], maxfps);
				}
			}else{
				List<Integer> pfrs = getSupportedPreviewFrameRates(c);
				if(pfrs!=null && pfrs.size()!=0){
					for(Integer fr:pfrs){
						maxfps = Math.max(fr, maxfps);
					}
				}
			}
		}catch(Exception e){
			Log.e("WebCam","getFps",e);
		}
		return maxfps;
	}
	@SuppressWarnings("unchecked")
	public static List<String> getFocusModes(Camera.Parameters c){
		List<String> ret=null;
		try {
			Method mth = Camera.Parameters.class.getMethod("getSupportedFocusModes");
			ret = (List<String>)mth.invoke(c);
		} catch (Exception e) {
		}
		return ret;
	}
	public static void setFocusMode(Camera.Parameters c,String mode){
		try {
			Method mth = Camera.Parameters.class.getMethod("setFocusMode",String.class);
			mth.invoke(c,mode);
		} catch (Exception e) {
		}
	}
	/**
	 * value uses the scaled units of the lists. The chosen range has the smallest maximum at or
	 * above value, e.g. ranges [15000,15000], [15000,30000], [30000,30000] with value 20000 pick
	 * [15000,30000]. If no maximum reaches value, the range with the largest maximum is used.
	 */
	public static void setFps(Camera.Parameters c,int value){
		try{
			List<int[]> pfrr = getSupportedPreviewFpsRange(c);
			int[] bestMatch;
			if(pfrr!=null && pfrr.size()!=0){
				Method setter = Camera.Parameters.class.getMethod("setPreviewFpsRange", int.class, int.class);
				bestMatch=null;
				for(int[]fr:pfrr){
					if (fr[1]<value) continue;
					if((bestMatch==null) || (fr[1] < bestMatch[1]))
						bestMatch=fr;
				}
				if(bestMatch!=null){
					setter.invoke(c,bestMatch[0],bestMatch[1]);
				}else{
					int maxfps=0;
					for(int[]fr:pfrr){
						maxfps = Math.max(fr[1], maxfps);
						// A later range with an equal maximum also passes this test, so among tied
						// maxima the last one wins.
						if(maxfps == fr[1])	bestMatch=fr;
					}
					if(bestMatch!=null){
						setter.invoke(c,bestMatch[0],bestMatch[1]);
					}
				}
			}else{
				Integer bestMatch1;
				List<Integer> pfrs = getSupportedPreviewFrameRates(c);
				if(pfrs!=null && pfrs.size()!=0){
					Method setter = Camera.Parameters.class.getMethod("setPreviewFrameRate", int.class);
					// -1 marks that no rate has matched yet.
					bestMatch1=-1;
					for(Integer fr:pfrs){
						if (fr<value) continue;
						if((bestMatch1==-1) || (fr < bestMatch1))
							bestMatch1=fr;
					}
					if(bestMatch1!=-1){
						// Divided back by 1000 because setPreviewFrameRate takes plain fps while
						// the list was scaled, e.g. 30000 becomes 30.
						setter.invoke(c,bestMatch1/1000);
					}else{
						int maxfps=0;
						for(Integer fr:pfrs){
							maxfps = Math.max(fr, maxfps);
							if(maxfps == fr)	bestMatch1=fr;
						}
						if(bestMatch1!=-1){
							setter.invoke(c,bestMatch1/1000);
						}
					}
				}
			}
		}catch(Exception e){
			Log.e("WebCam","setFps",e);
		}
	}
	@SuppressWarnings("unchecked")
	public static List<Camera.Size> getAvailableSizes(Camera.Parameters c){
		List<Camera.Size> ret;
		try{
			ArrayList<Camera.Size> invalids;
			Method ps;
			boolean blackListRes=true;
			ps = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
			ret = (List<Camera.Size>)ps.invoke(c);
			if(android.os.Build.VERSION.SDK_INT>=14)
				blackListRes = false; // large sizes allowed from API 14 on
			if(System.getProperty("os.version").contains("cyanogenmod"))
				blackListRes = true; // but not on cyanogenmod

			if (ret!=null){
				if(blackListRes){
					invalids = new ArrayList<Camera.Size>();
					for(Camera.Size s:ret){
						// Drops sizes whose larger side exceeds 1000 pixels, e.g. 1280x720 goes
						// and 800x480 stays.
						if(Math.max(s.width, s.height) > 1000 )
							invalids.add(s);
					}
					// Removal happens after the scan because removing inside the for-each over ret
					// would throw ConcurrentModificationException.
					for(Camera.Size s:invalids){
						ret.remove(s);
					}
				}
				return ret;
			}
		}catch(Exception e1){}
		ret = new ArrayList<Camera.Size>();
        ret.add(c.getPreviewSize());
		return ret;
	}

	public static void displayError(Context ctx, String string) {
		if(ctx!=null&&string!=null) Toast.makeText(ctx, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * When buffers are wanted and both reflected methods exist, a buffered callback is registered;
	 * otherwise a plain callback is set and addBufferMethod is null. In buffered mode, frames
	 * arrive only for buffers queued through addCallbackBuffer.
	 */
	public static CameraCallback setPreviewCallbackWithBuffer(Camera c, Camera.PreviewCallback callback, boolean usebuffer) {
		CameraCallback cc = new CameraCallback();
		cc.cam = c;
		
		if(usebuffer){
			try{
				Method spcwb = Camera.class.getMethod("setPreviewCallbackWithBuffer", Camera.PreviewCallback.class);
				// Both methods are looked up before the callback is registered, so a missing
				// addCallbackBuffer leads to the plain-callback path.
				cc.addBufferMethod = Camera.class.getMethod("addCallbackBuffer", byte[].class);
				spcwb.invoke(c, callback);
			}catch(Exception e){
				Logger.log("withBuffer not supported", e);
				cc.addBufferMethod = null;
				c.setPreviewCallback(callback);
			}
		}else{
			Logger.log("withBuffer not wanted");
			cc.addBufferMethod = null;
			c.setPreviewCallback(callback);
		}
		
		return cc;
	}

	/**
	 * Does nothing when buffered mode is off; errors from the call are swallowed.
	 */
	public static void addCallbackBuffer(CameraCallback c, byte[] buffer) {
		if(c.addBufferMethod != null){
			try {
				c.addBufferMethod.invoke(c.cam, buffer);
			} catch (Exception e) {
			}
		}
	}

	public static void setTorch(Camera c, boolean status) {
		try{
			Method m = Camera.Parameters.class.getMethod("setFlashMode", String.class);
			Camera.Parameters p = c.getParameters();
			// "torch" and "off" are Camera.Parameters flash-mode strings; parameters are read,
			// changed and written back.
			m.invoke(p, status ? "torch" : "off");
			c.setParameters(p);
		}catch(Exception e){
			Logger.log("don't have Torch", e);
		}
		
	}
	/**
	 * An unknown code yields a status line with no code or phrase, "HTTP/1.1 \r\n". The blank line
	 * that ends the headers is added only when contentType is non-null, so with a null type the
	 * caller must end the header block itself.
	 */
	public static String construct_http_header(int return_code,
			CharSequence contentType) {
        String s = "HTTP/1.1 ";
        switch (return_code) {
        case 200:
            s += "200 Ok";
            break;
        case 400:
            s += "400 Bad Request";
            break;
        case 401:
            s += "401 Authorization Required";
            break;
        case 403:
            s += "403 Forbidden";
            break;
        case 404:
            s += "404 Not Found";
            break;
        case 500:
            s += "500 Internal Server Error";
            break;
        case 501:
            s += "501 Not Implemented";
            break;
        }
        s += "\r\n";
        s += "Connection: close\r\n";
        s += "Server: Android Webcam Server v0.1\r\n";

        // The Basic challenge makes browsers prompt for credentials.
        if (return_code == 401) {
            s += "WWW-Authenticate: Basic realm=\"IP Webcam\"\r\n";
        }
        
        s += "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n";
        s += "Pragma: no-cache\r\n";
        s += "Expires: -1\r\n";
        
        s += "Access-Control-Allow-Origin: *\r\n";

        if (contentType != null) {
            s += "Content-Type: " + contentType + "\r\n";
            s += "\r\n";
        }

        return s;
	}
	
	/**
	 * Checks in order for the Camera.getNumberOfCameras API, then the Motorola class, then the HTC
	 * class, then a Samsung manufacturer, and returns true when one matches. If the platform API
	 * exists but reports one camera, no vendor check runs and the style stays None.
	 */
	public static boolean probeffc(Camera c){
		boolean rc=false;
		ffcStyle = FFCStyles.None;
		Logger.log("Probing FFC");
		try {
			// Try to get android 2.3 ffc
			Method getNumberOfCameras = Camera.class.getMethod("getNumberOfCameras");
			int n = (Integer)getNumberOfCameras.invoke(null);
			Logger.log("It's android 2.3.");
			if(n>1){
				Logger.log("Have android 2.3 ffc");
				ffcStyle = FFCStyles.Android23;
				rc=true;
			}
		} catch (Exception e) {
			try {
				// Try get motorola ffc
				Class<?> ffc = Class.forName("com.motorola.hardware.frontcamera.FrontCamera");
				// The method is only looked up, never called; finding it is enough to choose the
				// Motorola style.
				Method getFrontCamera = ffc.getDeclaredMethod("getFrontCamera");
				ffcStyle = FFCStyles.Motorola;
				rc=true;
				Logger.log("FFC is Motorola");
			} catch (Exception e1) {
				try{
					// Try get HTC ffc
					Class.forName("android.hardware.HtcFrontFacingCamera");
					ffcStyle = FFCStyles.HTC;
					rc=true;
					Logger.log("ffc is HTC");
				} catch (Exception e2) {
					// The do-while(false) lets break leave the Samsung attempt early for other
					// manufacturers.
					do{
						if(!android.os.Build.MANUFACTURER.toLowerCase().equals("samsung"))
							break;
						try{
							// Applies camera-id 2 and cycles the preview; if setParameters throws,
							// rc stays false and the style is None.
							Camera.Parameters p = c.getParameters();
							p.set("camera-id",2);
							c.setParameters(p);
							try{c.startPreview();}catch(Exception ee){}
							try{c.stopPreview();}catch(Exception ee){}
							ffcStyle = FFCStyles.Samsung;
							rc=true;
							Logger.log("ffc is probably Samsung");
							break;
						}catch(Exception e3){}
					}while(false);
					if(!rc){
						ffcStyle = FFCStyles.None;
					}
				}
			}
		}
		return rc;
	}

	public static void cancelAutoFocus(Camera c) {
		try {
			Method cancel = Camera.class.getMethod("cancelAutoFocus");
			cancel.invoke(c);
		} catch (Exception e) {
			// not available on this device; ignore
		}
	}

	/**
	 * Has no body; calling it only triggers class initialization, which loads the native libraries
	 * if they are not loaded yet.
	 */
	public static void Dummy(){
		
	}

	/**
	 * Returns the comma-separated arguments inside cmd(...), e.g. "set(Zoom,3)" with cmd "set"
	 * gives ["Zoom","3"]. Nothing is trimmed, "set()" gives [""], and a string not in that form
	 * gives null.
	 */
	static List<String> parseArgs(String cmd, String s) {
		if(s.startsWith(cmd+"(") && s.endsWith(")")){
			s = s.substring(cmd.length()+1, s.length()-1);
			List<String> args = new ArrayList<String>();
			int i;
			while((i = s.indexOf(","))!=-1){
				args.add(s.substring(0,i));
				s = s.substring(i+1, s.length());
			}
			args.add(s);
			return args;
		}
		return null;
	}

	public static void EnterCheat(Context ctx, String cheat) {
		if(cheat.equals("+debug")){
			try {
				Logger.setEnabled(true);
				displayError(ctx,"Logging debug data to sdcard/ipwebcam.log");
			} catch (IOException e) {
				displayError(ctx,"Cannot start logging! Is your sdcard mounted? Error was: "+e.toString());
			}
		}else if(cheat.equals("-debug")){
			try {
				Logger.setEnabled(false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			// The license request runs only when no valid license is found, and it uses the first
			// argument.
			List<String> args = parseArgs("rmads",cheat);
			if(args!=null){
				if(!Consts.CheckLic(ctx)){
					try {
						if(Consts.RetrLic(args.get(0),ctx))
							displayError(ctx,"Successfully recieved license");
						else
							displayError(ctx,"License cannot be checked");
					} catch (Exception e) {
						displayError(ctx,e.getClass().getName()+" "+e.getMessage());
					}
				}
			}else{
				// With two arguments, the name is matched against the int, then bool, then string
				// properties; with three, against the dimension properties. The first match
				// returns. Boolean.valueOf makes any text other than "true" (ignoring case) false.
				args = parseArgs("set",cheat);
				if(args!=null){
					if(args.size()==2){
						for(IntProp p:IntProp.values()){
							if(p.name().equals(args.get(0))){
								try {
									Consts.setIntProp(p,Integer.valueOf(args.get(1)));
								} catch (NumberFormatException e) {
									displayError(ctx,e.getClass().getName()+" "+e.getMessage());
								}
								return;
							}
						}
						for(BoolProp p:BoolProp.values()){
							if(p.name().equals(args.get(0))){
								Consts.setBoolProp(p,Boolean.valueOf(args.get(1)));
								return;
							}
						}
						for(StringProp p:StringProp.values()){
							if(p.name().equals(args.get(0))){
								Consts.setStringProp(p,args.get(1));
								return;
							}
						}
					}
					if(args.size()==3){
						for(DimProp p:DimProp.values()){
							if(p.name().equals(args.get(0))){
								try {
									Consts.setDimProp(p,Integer.valueOf(args.get(1)), Integer.valueOf(args.get(2)));
								} catch (NumberFormatException e) {
									displayError(ctx,e.getClass().getName()+" "+e.getMessage());
								}
								return;
							}
						}
					}
				}
				// A set command whose name or argument count matched nothing falls through here,
				// where parseArgs returns null, and ends at the error below.
				args = parseArgs("reset",cheat);
				if(args!=null){
					if(args.size()==1){
						for(IntProp p:IntProp.values()){
							if(p.name().equals(args.get(0))){
								Consts.resetIntProp(p);
								return;
							}
						}
						for(BoolProp p:BoolProp.values()){
							if(p.name().equals(args.get(0))){
								Consts.resetBoolProp(p);
								return;
							}
						}
						for(StringProp p:StringProp.values()){
							if(p.name().equals(args.get(0))){
								Consts.resetStringProp(p);
								return;
							}
						}
						for(DimProp p:DimProp.values()){
							if(p.name().equals(args.get(0))){
								Consts.resetDimProp(p);
								return;
							}
						}
					}
				}
				// Shown for an unknown command and for a set or reset whose property name or
				// argument count matched nothing.
				displayError(ctx,ctx.getString(R.string.cheat_is_not_recognized));
			}
		}
	}

}
