/*
 * Accepts TCP connections on the given server socket and serves each one on its own RequestThread.
 * That thread reads the request line and headers and asks the decider whether the URL may be
 * served with any Basic credentials sent. It then hands the URL and the open streams to the
 * handler. The handler's isInterrupted flag is checked between steps so that a stopping server
 * drops pending requests, and interrupt() closes the listening socket so the accept loop can end.
 */
package com.garbelio.webcam.httpsvr;

import android.util.Log;

import com.garbelio.webcam.utils.Base64Coder;
import com.garbelio.webcam.utils.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class HttpServer extends Thread  {
	/**
	 * NONE stays set when the request line starts with none of the supported verbs, which triggers
	 * the 501 reply.
	 */
	enum Method {
		NONE,
		GET,
		POST,
		HEAD
	};
	HttpSecurityDecision decider;
	HttpRequestHandler handler;
	private ServerSocket serversocket;
	
	/**
	 * 
	 * @param serversocket the server listens on this socket
	 * @param handler handler builds the response portion of the http reply
	 * @param decider provides security clearance.
	 */
	public HttpServer(ServerSocket serversocket, HttpRequestHandler handler, HttpSecurityDecision decider){
		this.serversocket = serversocket;
		this.handler = handler;
		this.decider = decider;
	}
	
	public class RequestThread extends Thread
	{
		Socket socket;
		HttpRequestHandler handler;
		
		public RequestThread(Socket socket, HttpRequestHandler handler)
		{
			this.socket = socket;
			this.handler = handler;
		}

		@Override
		public void run() {
			Method method = Method.NONE;
			if (handler.isInterrupted())
			{
				try {
			          socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return;
			}
	      	BoundedBufferedReader input;
	      	try {
		      	input = new BoundedBufferedReader(new InputStreamReader(socket.getInputStream()));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
	      	DataOutputStream output;
			try {
				output = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
	      	try {
	      		if (handler.isInterrupted())
	      		{
	      			output.close();
					return;
	      		}
				// A read that blocks longer than 4000 ms throws, and the outer catch then closes
				// both streams.
				socket.setSoTimeout(4000);
	            String http_in = input.readLine();
	            if (handler.isInterrupted())
	            {
		            output.close();
					return;
	            }
	            if (http_in.startsWith("GET ")) {
	            	method = Method.GET;
	            } else if (http_in.startsWith("HEAD ")) {
	            	method = Method.HEAD;
	            } else if (http_in.startsWith("POST ")) {
	            	method = Method.POST;
	            }
	            if (method == Method.NONE)
	            {
					// A failed 501 write still closes the connection, so no request goes on with
					// method NONE.
					try {
						output.writeBytes(Utils.construct_http_header(501, "text/html"));
						output.close();
						return;
					} catch (Exception e) {
						output.close();
						return;
					}

	            }
	            // The URL lies between the first and last spaces. For example, "GET /snap.jpg
	            // HTTP/1.1" gives first=3 and last=13, so url is "/snap.jpg"; any query string
	            // stays in it.
	            int first = http_in.indexOf(' ', 0);
	            int last = http_in.lastIndexOf(' ');
	            String url = http_in.substring(first+1, last);

		    if (handler.isInterrupted())
		    {
		      output.close();
		      return;
		    }
	            // read the remaining headers, at most 200 of them
	            int max = 200;
	            String b64passwd = null;
	            // The loop ends on the blank line that ends the headers, and that blank line also
	            // counts toward the limit.
	            while (!http_in.equals(""))
	            {
		      --max;
		      if (max < 0)
		      {
		         output.close();
		         return;
		      }
		      http_in = input.readLine();
		      if (handler.isInterrupted())
		      {
		         output.close();
		         return;
		      }
		      if (http_in.startsWith("Authorization: Basic "))
		      {
			        // The decoded text, normally "user:password", goes to the decider whole; new
			        // String uses the platform default charset. If the header appears more than
			        // once, the last one wins.
			        String encoded = http_in.substring("Authorization: Basic ".length());
			        byte[] barray = Base64Coder.decode(encoded);
				b64passwd = new String(barray);
		      }
	            }
	            // b64passwd is still null when no Basic Authorization header was sent.
	            boolean authorized = decider.decide(url, b64passwd);

	            if (!authorized)
	            {
	                output.writeBytes(Utils.construct_http_header(401, "text/html"));
	                output.writeBytes("<h1>401 Authorization Required</h1>");
	                output.close();
	                return;
	            }

	            // On this path the thread leaves both streams open; reading any body and writing
	            // the reply are up to the handler.
	            handler.handle(url, this, input, output);

	        } catch (Exception e) {
	        	// This catch also covers the read timeout and socket errors, and it closes
	        	// whichever streams exist.
	        	Log.e("HTTP Thread", e.toString());
	        	if (input != null)
	        		try {
	        			input.close();
	        		} catch (Exception err) { }
	        	if (output != null)
	        		try {
						output.close();
	        		} catch (Exception err) { }
	        }
		}
	}
	// Closing the socket also ends a blocking accept, which an interrupt alone does not.
	@Override
	public void interrupt() {
		super.interrupt();
		try {
			serversocket.close();
		} catch (IOException e) { }
	}
	@Override
	public void run() {

		// A failed accept, including one caused by interrupt() closing the socket, loops back to
		// check the flag. Since interrupt() sets the flag before closing, the loop then exits.
		while (!this.isInterrupted()) {
			try {
				Socket connectionsocket = serversocket.accept();
				if (!isInterrupted())
				{
				    RequestThread rt = new RequestThread(connectionsocket, handler);
				    rt.setName("Http Request");
				    rt.start();
				    continue;
				}
				// A connection accepted after the flag was set is closed unserved, and the break
				// below stops the loop.
				connectionsocket.close();
			} catch (Exception e) {
				continue;
			}
			break;
		}
			try{
				Log.v("network","server stopping");
				serversocket.close();
				Log.v("network","server stopped");
			}
			catch(IOException ioe){

				ioe.printStackTrace();
			}


	}

}
