/*
 * Shows one information dialog per entry of the "more" menu, chosen by the picked row's string
 * resource id. For the address entry it maps interface names to global IPv6 addresses from the
 * kernel table. It then walks every network interface and joins bracketed IPv6 forms and plain
 * host addresses into the dialog text.
 */
package com.garbelio.webcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.garbelio.webcam.utils.PrefStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import options.Column;
import options.OptionTable;

public final 
class MoreMenuItemListener implements DialogInterface.OnClickListener {
	@Override public final void onClick(DialogInterface dialog, int which) {
		String s = "";
		// The column holds string resource ids, so the branches compare against R.string values
		// rather than positions.
		int v = (Integer)options.get(which, column);
		if (v == R.string.more_ips) {
			/* Collect IPv6 addresses of the network interfaces */
			HashMap<String, String> checks = new HashMap<String, String>();
			try {
				FileInputStream fis = new FileInputStream("/proc/net/if_inet6");
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String sBuf;
				
				// Reading stops at end of file or at the first empty line. Runs of spaces are
				// collapsed first, so split yields one field per column.
				while ((null != (sBuf = br.readLine())) && !sBuf.equals("")) {
					while (sBuf.contains("  ")) sBuf = sBuf.replace("  ", " "); 
					// Only six-field lines with a 32-digit address that does not start with fe80
					// or 0000 are kept; a later line for the same interface replaces an earlier
					// one.
					String[] strs = sBuf.split(" ");
					
					/* 0 - address, 5 - interface name */
					if (strs.length == 6 && strs[0].length() == 32
						&& !strs[0].startsWith("fe80")
						&& !strs[0].startsWith("0000"))
						checks.put
							(strs[5], strs[0]);
				} br.close(); fis.close(); 
				
			} catch (Exception e) {
			}
			
			ArrayList<String> ips = new ArrayList<String>(); try {
				Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
				while (nifs.hasMoreElements()) {
					NetworkInterface nif = nifs.nextElement();
					
					Enumeration<InetAddress> addrs = nif.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = addrs.nextElement();
						byte[] raw = addr.getAddress();
						
						if (addr.isLoopbackAddress()
							|| addr.isLinkLocalAddress())
							continue;
						
						/* Wrap v6 with [] */
						if (raw.length > 4) ips.add("[" + PrefStore
							.formatIpv6(addr.getHostAddress()) + "]");
						// Runs once for each kept address of the interface and adds that
						// interface's address from the kernel table in colon form.
						if (checks.containsKey(nif.getName())) {
							StringBuilder sb =
								new StringBuilder(checks.get(nif.getName()));
							// Inserting from the right keeps the earlier offsets valid: colons go
							// at 28, 24 … 4, which splits 32 hex digits into eight groups of four.
							for (int i = 1; i < 8; i++)
								sb.insert(32 - i * 4, ':');
							ips.add("[" + PrefStore.formatIpv6(sb.toString()) + "]");
						}
						
						// Every kept address, IPv4 or IPv6, is also added in its plain unbracketed
						// form.
						ips.add(addr.getHostAddress());
						
					}
				}
			} catch (SocketException e) { Log.e("IPWebcam", "Listing IPs", e); }
			
			for (String ip : ips) s = s + ip + "\n";
			
			new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.more_ips_dialog)
					.replace("$IPS", s)).show();
		} else if (v == R.string.mac_bind){
			new AlertDialog.Builder(context)
				.setMessage(R.string.mac_bind_tutorial).show();
		} else if (v == R.string.rtsp_urls){
			// $IP becomes the getIp(1, ...) address and the configured port, joined by a colon.
			new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.rtsp_urls_tutorial)
				.replace("$IP", PrefStore.getIp(1, context) + ":" + Integer.toString(PrefStore.getInt(PrefStore.IntKey.Port))))
					.show();
		} else if (v == R.string.https_why_warning) {
			new AlertDialog.Builder(context)
				.setMessage(context.
				getString(R.string.https_explanation)).show(); 
		}
	}
	
	public final OptionTable options; public final Column column; public final Context context;
	
	public MoreMenuItemListener(OptionTable options, Column column, Context context) {
		this.options = options;
		this.column = column;
		this.context = context;
	}
	
}
