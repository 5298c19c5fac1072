/*
 * Runs one client session to a server on its own thread, exchanging CRLF-terminated JSON lines
 * over a TCP socket. The constructor snapshots the scans as JSON, queues the hello handshake first
 * and subscribes to data changes. connect() starts the thread, which opens the socket and then
 * runs queued commands one at a time. Each command pairs a send() with a read(), so replies match
 * requests only by order. Scan changes arriving through dataChanged become update or delete
 * commands, and disconnect() or an exception escaping a command ends the loop and closes the
 * socket.
 */
package ch.fenrivo.connection;

import android.util.Log;

import ch.fenrivo.smoohscan.gui.messageNotify.SMMessage;
import ch.fenrivo.smoohscan.gui.messageNotify.SMMessageType;
import ch.fenrivo.smoohscan.orm.DataChangeListener;
import ch.fenrivo.smoohscan.orm.SMManagedObject;
import ch.fenrivo.smoohscan.orm.SMManagedObjectFactory;
import ch.fenrivo.smoohscan.orm.SMNotificationCenter;
import ch.fenrivo.smoohscan.orm.ScanDBO;
import ch.fenrivo.smoohscan.orm.ServerDBO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection is a wrapper arround a TCP connection to a server.
 * It allows to send and receive JSON Objects..
 */
public class Connection extends Thread implements DataChangeListener {
	private ServerDBO mServer;
	/**
	 * Cancelling a Timer makes it unusable, so run() creates a fresh one after the connect timer
	 * is cancelled.
	 */
	private Timer mTimer;
	/**
	 * Volatile because the worker thread assigns it while the timer thread and disconnect()
	 * callers close it.
	 */
	private volatile Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private BufferedReader reader;
	/**
	 * The worker takes commands in FIFO order, and any thread may add to the queue.
	 */
	private BlockingQueue<Command> mQueue;
	private boolean running = true;
	/**
	 * JSON snapshots of the scans taken in the constructor, used by getScans() and dataHash().
	 */
	private ArrayList<JSONObject> mScans;

	public JSONArray getScans() {
		JSONArray res = new JSONArray();
		for (JSONObject o:mScans) {
			res.put(o);
		}
		return res;
	}

	public void setIsConnected() {
		mServer.setIsConnected(true);
		mServer.setLastConnected(new Date());
	}

	/**
	 * Interrupting wakes a worker waiting in take(), and closing the socket makes a pending read
	 * fail.
	 */
	public void disconnect() {
		SMNotificationCenter.getInstance().removeListener(this);
		running=false;
		interrupt();
		closeSocket();
		Log.v("smoohscan","disconnect from:"+mServer.getHostname());
	}

	/**
	 * Arms a one-shot 1000 ms deadline on the current Timer, which throws IllegalStateException if
	 * it was already cancelled.
	 */
	public void setupTimer() {
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				interrupt();
				closeSocket();  // a blocked read ignores the interrupt; on a closed socket it fails
			}
		}, 1000);
	}

	/**
	 * Cancels the whole Timer, so mTimer must be replaced before setupTimer() is used again.
	 */
	public void cancelTimer() {
		mTimer.cancel();
	}

	private void closeSocket() {
		try {
			if (mSocket!=null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.v("smoohscan","cannot close socket: "+e);
		}
	}

	/**
	 * A null output stream (the socket never opened) raises NullPointerException here, which is
	 * reported instead of thrown.
	 */
	public void send(JSONObject o) {
		try {
			OutputStreamWriter mWriter=new OutputStreamWriter(mOutputStream);
			mWriter.write(o.toString()+"\r\n");
			mWriter.flush();
			Log.v("smoohscan","sent: " + o.toString());
		} catch (IOException e) {
			errorHappend(e);
		} catch (NullPointerException e) {
			errorHappend(e);
		}
	}

	/**
	 * On failure it reports and returns null, so a caller that dereferences the result throws
	 * NullPointerException, which ends run()'s loop.
	 */
	public JSONObject read() {
		JSONObject o=null;
		try {
			o = new JSONObject(reader.readLine());
			Log.v("smoohscan","recv: " + o.toString());
		} catch (IOException e) {
			errorHappend(e);
		} catch (JSONException e) {
			errorHappend(e);
		} catch (NullPointerException e) {
			errorHappend(e);
		}
		return o;
	}

	/**
	 * Opens no socket, and queuing HelloCommand here makes the handshake run before any command
	 * added later.
	 */
	public Connection(ServerDBO dbo) {

		this.mServer=dbo;
		mQueue=new LinkedBlockingQueue<Command>();
		mQueue.add(new HelloCommand());
		mScans=new ArrayList<JSONObject>();

		// If handleConnect or the conversion throws JSONException, that scan is logged and left
		// out of the snapshot and therefore out of the hash.
		for(ScanDBO s: SMManagedObjectFactory.getInstance().findAllScan()) {
			try {
				s.handleConnect(this);
				mScans.add(s.getJsonRepresentation());
			} catch (JSONException e) {
				Log.v("smoohscan","cannot convert to json"+e+s);
			}
		}

		SMNotificationCenter.getInstance().addListener(this);

	}



	@Override
	public void run() {

		try {
			mTimer= new Timer();
			setupTimer();

			Log.v("smoohscan", "connect to"+mServer +" " + mServer.getInetAdress()+" at port "+mServer.getPort());

			mSocket = new Socket(mServer.getInetAdress(), mServer.getPort());

		} catch (UnknownHostException e) {
			errorHappend(e);
			return;
		} catch (IOException e) {
			errorHappend(e);
			return;
		} catch (NullPointerException e) {
			errorHappend("Kann Socket nicht erzeugen");
			return;
		} finally {
			cancelTimer();  // the connect's timeout must not fire during the hello
		}
		// HelloCommand schedules its reply deadline on this Timer.
		mTimer= new Timer();

		try {
			mInputStream=mSocket.getInputStream();
			reader = new BufferedReader(new InputStreamReader(mInputStream));
			mOutputStream=mSocket.getOutputStream();
		} catch (IOException e) {
			errorHappend(e);
		}

		try {
			// Clears any interrupt the connect timer raised, so the first take() does not throw at
			// once.
			Thread.interrupted();
			while(running){
				Command c;
				c=mQueue.take();
				c.run(this);
			}
		} catch (InterruptedException e) { //interupted by the timer

		} catch (NullPointerException e) {
			errorHappend(e);
		} catch (JSONException e) {
			errorHappend(e);
		} catch (IOException e) {
			errorHappend(e);
		}
		// Reached on every loop exit, including after disconnect(), and leaves the socket closed.
		running=false;
		cancelTimer();
		closeSocket();
	}

	public void errorHappend(Exception e) {
		if (e!=null) {
			errorHappend(e.toString());
		} else {
			errorHappend("unknown error");
		}
	}

	/**
	 * A Thread starts only once, so each Connection serves a single session.
	 */
	public void connect() {
		Log.v("smoohscan", "connect to:"+mServer.getHostname());
		this.start();
	}

	/**
	 * Hashes the concatenated JSON and formats the hash as uppercase hex, for example a hash of
	 * 255 gives "FF" and -1 gives "FFFFFFFF".
	 */
	public String dataHash() {
		StringBuilder res=new StringBuilder();
		for(JSONObject o:mScans) {
			res.append(o.toString());
		}
		return String.format("%X",res.toString().hashCode());
	}

	public void addCommand(Command command) {
		mQueue.add(command);
	}

	/**
	 * Each error posts the same generic status message and clears the server's connecting flag,
	 * while the detail goes only to the log.
	 */
	public void errorHappend(String s) {
		Log.v("smoohscan","connection error: "+s);
		SMManagedObjectFactory.getInstance().getStatus().addMessage(new SMMessage(SMMessageType.ERROR,"Verbindungsfehler"));
		mServer.setIsConnecting(false);
	}

	public void instaPush(String s) {
		mQueue.add(new InstaPushCommand(s));
	}

	/**
	 * Live scans pass through handleConnect and are queued as updates, deleted ones are queued as
	 * deletes by id, and mScans stays unchanged.
	 */
	@Override
	public void dataChanged(SMManagedObject o) {
		if(o instanceof ScanDBO) {
			ScanDBO s=(ScanDBO) o;
			try {
				if(!s.isDeleted()) {
					s.handleConnect(this);
					mQueue.add(new UpdateCommand(s));
				} else {
					mQueue.add(new DeleteCommand(s));
				}
			} catch (JSONException e) {
				errorHappend(e);
			}
		}
	}
}
