/*
 * Supplies values for named template placeholders on behalf of a TemplateTextBinder. Connection
 * counts come from the shared Rolling state, local IP addresses come from PrefStore, and camera
 * parameter values are looked up in the settings table. Each placeholder name is matched in turn,
 * and its text is appended to the caller's builder.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.CameraControl.Mode;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.CameraSettings;

import tables.TemplateEngine;
import options.OptionTable;

public final class PlaceholderResolver implements TemplateEngine.Resolver {
	public final TemplateTextBinder owner;
	public final OptionTable table;
	public final CameraSettings state;
	
	public PlaceholderResolver(TemplateTextBinder owner, OptionTable table, CameraSettings state) {
		this.owner = owner;
		this.table = table;
		this.state = state;
	}
	
	@Override
	public boolean appendValue(String name, StringBuilder sb) {
		if (name.equals("conn")) {
			// Holding the Rolling lock while reading both counters means the video and audio
			// numbers in one rendered string come from the same moment.
			synchronized (owner.rolling.lock) {
				String rs = owner.rolling.getString(R.string.conn_template);
				rs = rs.replace("$VC", 
						Integer.toString(owner.rolling.videoClients));
				rs = rs.replace("$AC", 
						Integer.toString(owner.rolling.audioClients));
				sb.append(rs);
				return true;
			}
		}
		if (name.equals("ipv4")) {
			sb.append(PrefStore.getIp(1, 
					(owner.context)));
			return true;
		}
		if (name.equals("conna")) {
			synchronized (owner.rolling.lock) {
				sb.append(Integer.toString(owner.rolling.audioClients));
				return true;
			}									
		}
		if (name.equals("connv")) {
			synchronized (owner.rolling.lock) {
				sb.append(Integer.toString(owner.rolling.videoClients));
				return true;
			}									
		}
		if (name.equals("tipv4")) {
			sb.append("IPv4: " + PrefStore.getIp(1, 
					(owner.context)));
			return true;
		}
		if (name.equals("tipv6")) {
			sb.append("IPv6: " + PrefStore.getIp(2, 
					(owner.context)));
			return true;
		}
		if (name.equals("ipv6")) {
			sb.append(PrefStore.getIp(2, 
					(owner.context)));
			return true;
		}
		if (name.equals("ip")) {
			sb.append("IPv4: " + PrefStore.getIp(1, 
					(owner.context)));
			sb.append('\n');
			sb.append("IPv6: " + PrefStore.getIp(2, 
					(owner.context)));
			return true;
		}
		// For a name such as "camera,zoom", paramName becomes "zoom". That row's values table is
		// searched for the camera's current value for the row's mode, and the matching entry is
		// appended.
		if (name.startsWith("camera,")) {
			
			String paramName = name.substring("camera,".length());
			if (table != null) {
				int tableIndexi = table.indexOf(paramName, 
						CameraSettings.nameColumn);
				if (tableIndexi >= 0) {
					OptionTable modeTable = (OptionTable) table
							.get(tableIndexi,
									CameraSettings.valuesColumn);
					if (modeTable == null || modeTable.size() == 0) {
						// no options for this parameter
					} else {
						Mode mode = (Mode) table.get(tableIndexi,
								CameraSettings.modeColumn);
										
						int modeValuesIndex = modeTable.indexOf(
								state.getValue(owner.context, mode),
								CameraSettings.valueColumn);
						if (modeValuesIndex != -1) {
							sb.append((String) modeTable.get(
									modeValuesIndex, CameraSettings.valueColumn));
							return true;
						}
					}
				}
			}
			// something unknown or no value, append the name.
			sb.append(paramName);
			sb.append('?');
			return true;
		} else {
			// unknown placeholder, nothing is appended
			return true;
		}
	}
}
