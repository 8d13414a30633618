package com.mirivo.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProtocolAdapter {
	/**
	 * Printer Channel. 
	 * 
	 * @see ProtocolAdapter.Channel
	 */
	public static final int CHANNEL_PRINTER	= 1;

	/**
	 * Universal Reader Channel. 
	 * 
	 * @see ProtocolAdapter.Channel
	 */
	public static final int CHANNEL_UNIVERSAL_READER	= 16;

	/** base streams of adapter */
	private InputStream mBaseIStream;
	private OutputStream mBaseOStream;

	/**
	 * Create Adapter of protocol instance 
	 * 
	 * @param in InputStream of base channel
	 * @param out OutputStream of base channel
	 */
	public ProtocolAdapter(InputStream in, OutputStream out) {
		// Both base streams are required, because every channel reads and writes through them.
		if (in == null) {
			throw new NullPointerException("The in is null");
		}
		
		if (out == null) {
			throw new NullPointerException("The out is null");
		}

		mBaseIStream = in;
		mBaseOStream = out;
	};

	/**
	 * Check state of protocol 
	 * 
	 * @return
	 * 		true on success
	 * @throws IOException
	 */
	public synchronized boolean isProtocolEnabled() throws IOException {
		byte[] buf; // write probe
		int nbr; // number of bytes in probe

		/* write empty packet */
		buf = new byte[4];
		mBaseOStream.write(buf);
		mBaseOStream.flush();

		/* read */
		nbr = 0;
		long timeOff = System.currentTimeMillis() + 500;
		while (nbr < buf.length) {
			if (mBaseIStream.available() > 0) {
				int res = mBaseIStream.read();
				if (res != -1) {
					buf[nbr++] = (byte) (res & 0xFF);
				} else {
					break;
				}
			} else {
				long curTime = System.currentTimeMillis();
				
				if(curTime > timeOff) {
					break;
				}
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (nbr != buf.length) {
			return false;
		}

		/* Remove all data from input stream */
		while (mBaseIStream.available() > 0) {
			mBaseIStream.read();
		}

		/* Success */
		return true;
	}

	/** Protocol channel */
	public final class Channel {
		/** packet size constants */
		private static final int PACKET_SIZE = 2048;
		private static final int HEADER_SIZE = 4;
		private static final int DATA_SIZE = PACKET_SIZE - HEADER_SIZE;

		/** io parameters */
		private static final int IO_TIMEOUT = 3000;
		private static final int IO_INTERVAL = 50;

		/** protocol's status codes */
		private static final int STATUS_FAILED = 0x01;
		private static final int STATUS_FULL = 0x02;
		private static final int STATUS_INVALID = 0x04;
		private static final int STATUS_LOWBATTERY = 0x08;
		private static final int STATUS_OVERHEATED = 0x10;
		private static final int STATUS_NOPAPER = 0x20;

		/** protocol's event codes */
		private static final int EVENT_BARCODE = 0x01;
		private static final int EVENT_MSR = 0x02;
		private static final int EVENT_PAPER_IN = 0x04;
		private static final int EVENT_ENCRYPTED_MSR = 0x10;
		private static final int EVENT_PAPER_OUT = 0x20;

		/** protocol's command codes */
		private static final int COMMAND_OPEN = 0x00;
		private static final int COMMAND_CLOSE = 0x01;
		private static final int COMMAND_SEND = 0x02;
		private static final int COMMAND_REQUEST = 0x03;
		private static final int COMMAND_GETSTATUS = 0x04;
		private static final int COMMAND_SETPORT = 0x05;

		/** parent adapter */
		private ProtocolAdapter mAdapter;

		/** own fields */
		private int mChannel;
		private InputStream mIStream;
		private OutputStream mOStream;
		private byte[] mBuf;
		private int mBufOffs;
		private int mLastStatus;
		private boolean mLowBatteryFired;
		private boolean mOverheatedFired;
		private boolean mNoPaperFired;
		private ChannelListener mListener;

		/**
		 * Create protocol channel with specified index
		 * 
		 * @param adapter
		 *            The parent adapter
		 * @param channel
		 *            The channel index
		 */
		private Channel(ProtocolAdapter adapter, int channel) {
			mAdapter = adapter;
			mChannel = channel;
			mIStream = adapter.mBaseIStream;
			mOStream = adapter.mBaseOStream;
			mBuf = new byte[PACKET_SIZE];
			mBufOffs = 0;
			mLastStatus = 0;
			mListener = null;
			mNoPaperFired = false;
		}

		/**
		 * Return channel index
		 * 
		 * @return The index of channel
		 */
		public int getChannel() {
			return mChannel;
		}

		/**
		 * Set channel listener
		 * 
		 * @param listener
		 *            The listener or null
		 */
		public void setListener(ChannelListener listener) {
			mListener = listener;
		}

		/**
		 * Raise on barcode event
		 */
		private void raiseOnReadBarcode() {
			// The listener is copied to a local so a concurrent setListener(null) cannot clear it
			// between the check and the call. Callbacks run on a new thread each, outside the
			// adapter lock, so their order is not fixed.
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.onReadBarcode();
					}
				}).start();
			}
		}

		/**
		 * Raise on card read event
		 */
		private void raiseOnReadCard() {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.onReadCard();
					}
				}).start();
			}
		}

		/**
		 * Raise on encrypted card read event
		 */
		private void raiseOnReadEncryptedCard() {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.onReadEncryptedCard();
					}
				}).start();
			}
		}

		/**
		 * Raise on low battery event
		 */
		private void raiseOnLowBattery(final boolean state) {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.onLowBattery(state);
					}
				}).start();
			}
		}

		/**
		 * Raise on overheated event
		 */
		private void raiseOnOverHeated(final boolean state) {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.onOverHeated(state);
					}
				}).start();
			}
		}

		/**
		 * Raise on paper out/in event
		 */
		private void raiseOnPaperReady(final boolean state) {
			final ChannelListener l = mListener;
			if (l != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						l.onPaperReady(state);
					}
				}).start();
			}
		}

		/**
		 * Writes packet into stream
		 * 
		 * @param command
		 * 	command type
		 * @param data
		 * 	packet data
		 * @param offs
		 * 	data offset
		 * @param length
		 * 	data length
		 * 
		 * @throws IOException
		 */
		private void writePacket(int command, byte[] data, int offs, int length)
				throws IOException {
			mBufOffs = 0;
			mBuf[mBufOffs++] = (byte) mChannel;
			mBuf[mBufOffs++] = (byte) command;
			// The length is written big-endian; 300 becomes 0x01, 0x2C. With null data it is
			// always 0 whatever length says. A payload longer than DATA_SIZE does not fit mBuf and
			// makes arraycopy throw.
			mBuf[mBufOffs++] = (byte) (data == null ? 0 : length >> 8);
			mBuf[mBufOffs++] = (byte) (data == null ? 0 : length & 0xFF);

			if (data != null && length > 0) {
				System.arraycopy(data, offs, mBuf, mBufOffs, length);
				mBufOffs += length;
			}

			mOStream.write(mBuf, 0, mBufOffs);
			mOStream.flush();
		}

		/**
		 * Read data readFully from stream
		 * 
		 * @param data
		 * @param offs
		 * @param length
		 * @throws IOException
		 */
		private void readFully(byte[] data, int offs, int length)
				throws IOException {
			int res = 0;
			int nbr = 0;

			// The deadline is set once, so IO_TIMEOUT limits the whole read, not each wait
			// between bytes.
			long timeOff = System.currentTimeMillis() + IO_TIMEOUT;
			while (nbr < length) {
				res = mIStream.available();

				if (res > 0) {
					int nbw = length - nbr;
					// Never ask for more than available() reports, so the read does not block past
					// the deadline.
					res = mIStream.read(data, offs + nbr, (res < nbw) ? res : nbw);
				}

				if (res == -1) {
					throw new IOException("The end of the stream is reached");
				}
				
				if (res > 0) {
					nbr += res;
				} else {
					if(timeOff < System.currentTimeMillis()) {
						throw new IOException("Protocol read timed out");
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Process event code
		 * 
		 * @param event
		 *            The event code
		 */
		private void processEvent(int event) {
			/* On barcode event */
			if ((event & EVENT_BARCODE) > 0) {
				raiseOnReadBarcode();
			}

			/* On card read event */
			if ((event & EVENT_MSR) > 0) {
				raiseOnReadCard();
			}

			/* On paper in event */
			if ((event & EVENT_PAPER_IN) > 0) {
				// Paper events fire only on a change of state, tracked by mNoPaperFired, so
				// repeated paper-in or paper-out bits raise one callback.
				if (mNoPaperFired) {
					raiseOnPaperReady(true);
					mNoPaperFired = false;
				}
			}

			/* On encrypted card read event */
			if ((event & EVENT_ENCRYPTED_MSR) > 0) {
				raiseOnReadEncryptedCard();
			}

			/* On paper out event */
			if ((event & EVENT_PAPER_OUT) > 0) {
				if (!mNoPaperFired) {
					raiseOnPaperReady(false);
					mNoPaperFired = true;
				}
			}
		}

		/**
		 * Read packet header from stream
		 * 
		 * @throws IOException
		 */
		private void readHeader() throws IOException {
			readFully(mBuf, 0, HEADER_SIZE);
			mBufOffs = HEADER_SIZE;

			// Bit 7 of the first header byte tells replies from events. A header with bit 7 clear
			// is an event, and bytes 2 and 3 then hold the event bit mask rather than a payload
			// length.
			if ((mBuf[0] & 0xFF & (1 << 7)) == 0) {
				processEvent(((mBuf[2] & 0xFF) << 8)
						| (mBuf[3] & 0xFF));
			}
		}

		/**
		 * Read packet from stream
		 * 
		 * @throws IOException
		 */
		private void readPacket() throws IOException {
			int channel, status, length;

			do {
				readHeader();

				// Reply headers carry the channel with bit 7 set, so XOR strips it; for example
				// 0x81 gives channel 1. An event header gets bit 7 set by the XOR and can never
				// equal a channel below 128, so events are handled in readHeader and then skipped
				// here until this channel's reply arrives.
				channel = (mBuf[0] & 0xFF) ^ (1 << 7);
			} while (channel != mChannel);

			status = (mBuf[1] & 0xFF);
			length = ((mBuf[2] & 0xFF) << 8) + (mBuf[3] & 0xFF);

			if (length > 0) {
				// An oversized payload is rejected before it is read. Its bytes stay in the stream
				// until the next clear().
				if (length > DATA_SIZE) {
					throw new IOException("Packet size is too big");
				}

				readFully(mBuf, HEADER_SIZE, length);
			}

			// read and getStatus take the payload length from mBufOffs, so this must be set before
			// any exception-free return.
			mBufOffs = HEADER_SIZE + length;

			if (channel != mChannel) {
				throw new IOException("Wrong packet channel");
			}

			if (mChannel == CHANNEL_PRINTER) {
				if ((status & STATUS_FAILED) > 0) {
					throw new IOException("Command failed");
				}

				if ((status & STATUS_INVALID) > 0) {
					throw new IOException("Invalid command");
				}

				if ((status & STATUS_LOWBATTERY) > 0) {
					// Low battery is reported once when it appears and once when it clears, not on
					// every packet.
					if (!mLowBatteryFired) {
						raiseOnLowBattery(true);
						mLowBatteryFired = true;
					}
				} else {
					if (mLowBatteryFired) {
						raiseOnLowBattery(false);
						mLowBatteryFired = false;
					}
				}

				if ((status & STATUS_OVERHEATED) > 0) {
					if (!mOverheatedFired) {
						raiseOnOverHeated(true);
						mOverheatedFired = true;
					}
				} else {
					if (mOverheatedFired) {
						raiseOnOverHeated(false);
						mOverheatedFired = false;
					}
				}

				if ((status & STATUS_NOPAPER) > 0) {
					if (!mNoPaperFired) {
						raiseOnPaperReady(false);
						mNoPaperFired = true;
					}
				} else {
					if (mNoPaperFired) {
						raiseOnPaperReady(true);
						mNoPaperFired = false;
					}
				}
			}

			mLastStatus = status;
		}

		/**
		 * Clear protocol channel input stream
		 * 
		 * @throws IOException
		 */
		private void clear() throws IOException {
			while (mIStream.available() > 0) {
				mIStream.read();
			}
		}

		/**
		 * Write data to protocol channel
		 * 
		 * @param buf
		 *            The buffer containing data to write
		 * 
		 * @param offset
		 *            The offset in buffer
		 * 
		 * @param length
		 *            The length of data to write
		 * 
		 * @throws IOException
		 */
		private void write(byte[] buf, int offset, int length) throws IOException {
			// All channels share the adapter's base streams, so each request and its reply run
			// under the adapter lock. Otherwise another channel could consume this reply.
			// isProtocolEnabled locks the same monitor.
			synchronized (mAdapter) {
				int curLen;

				// Stale bytes, including pending event headers, are dropped before the command so
				// the next header read belongs to this exchange.
				clear();

				if (buf != null) {
					while (length > 0) {
						// Data is split into chunks of at most DATA_SIZE (2044) bytes, which
						// always fits the 16-bit length field. For example, 5000 bytes go out as
						// 2044, 2044 and 912.
						if (length > DATA_SIZE) {
							curLen = DATA_SIZE;
						} else {
							curLen = length;
						}

						writePacket(COMMAND_SEND, buf, offset, curLen);
						readPacket();

						// When the device reports a full buffer, the same chunk is sent again
						// after a pause. Offset and length advance only after a reply without
						// STATUS_FULL.
						if ((mLastStatus & Channel.STATUS_FULL) > 0) {
							try {
								Thread.sleep(IO_INTERVAL);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}

						offset += curLen;
						length -= curLen;
					}
				}
			}
		}

		/**
		 * Read the data from protocol channel.
		 * 
		 * @param buf
		 *            The buffer to read data to
		 * 
		 * @param offset
		 *            The offset in buffer to start write
		 * 
		 * @param length
		 *            The length of data to read
		 * 
		 * @return number of data bytes in packet
		 * 
		 * @throws IOException
		 */
		private int read(byte[] buf, int offset, int length) throws IOException {
			synchronized (mAdapter) {
				int curLen;

				clear();

				writePacket(COMMAND_REQUEST, null, 0, 0);
				readPacket();

				curLen = mBufOffs - HEADER_SIZE;

				// The caller's space must hold the whole payload, because any bytes beyond it
				// would be lost. The input stream's DATA_SIZE buffer always fits one packet.
				if (length < curLen) {
					throw new IOException("Too much data in protocol packet");
				}

				for (int i = 0; i < curLen; i++) {
					buf[i + offset] = mBuf[i + HEADER_SIZE];
				}

				return curLen;
			}
		}

		/**
		 * Gets an event from stream
		 * 
		 * @throws IOException
		 */
		public void pullEvent() throws IOException {
			synchronized (mAdapter) {
				if (mIStream.available() > 0) {
					// Only one header is read. A reply header found here is consumed without its
					// payload, which is left for the next clear().
					readHeader();
				}
			}
		}

		/**
		 * Open protocol channel
		 * 
		 * @throws IOException
		 */
		public void open() throws IOException {
			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_OPEN, null, 0, 0);
				readPacket();
			}
		}

		/**
		 * Close protocol channel
		 * 
		 * @throws IOException
		 */
		public void close() throws IOException {
			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_CLOSE, null, 0, 0);
				readPacket();
			}
		}

		/**
		 * Set protocol channel settings
		 * 
		 * @param speed
		 * 			port speed
		 * @param mode
		 * 			port mode
		 * 
		 * @throws IOException
		 */
		public void setChannel(int speed, int mode) throws IOException {
			byte[] tmpBuf = new byte[] { (byte) speed, (byte) mode };
			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_SETPORT, tmpBuf, 0, tmpBuf.length);
				readPacket();
			}
		}
		
		/**
		 * Get the status of protocol channel
		 * 
		 * @return the status data
		 * @throws IOException
		 */
		public byte[] getStatus() throws IOException {
			synchronized (mAdapter) {
				clear();

				writePacket(COMMAND_GETSTATUS, null, 0, 0);
				readPacket();
				
				int size = mBufOffs - HEADER_SIZE;
				// A reply without payload gives an empty array.
				byte[] statusBytes = new byte[size];
				for (int i = 0; i < statusBytes.length; i++) {
					statusBytes[i] = mBuf[i + HEADER_SIZE];
				}
				
				return statusBytes;
			}
		}

		/**
		 * Return new protocol channel input stream
		 * 
		 * @return New input stream
		 */
		public InputStream getInputStream() {
			return new InputStream() {
				private boolean mClosed;
				private byte[] mBuf;
				private int mOffset;
				private int mLength;

				{
					mClosed = false;
					mBuf = new byte[DATA_SIZE];
					mOffset = 0;
					mLength = 0;
				}

				@Override
				public int available() throws IOException {
					if (mClosed) {
						throw new IOException("The stream is closed");
					}

					// A new request round trip to the device is made only when the local buffer is
					// empty. So available() may block on I/O and return a whole packet's count.
					if(mLength == 0) {
						mOffset = 0;
						mLength = Channel.this.read(mBuf, 0, mBuf.length);
					}
					
					return mLength;
				}

				@Override
				public int read() throws IOException {
					// Polls every IO_INTERVAL until data arrives. This never returns -1, so end of
					// stream is never signalled.
					while( available() == 0 ) {
						try {
							Thread.sleep(IO_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					mLength--;
					return mBuf[mOffset++] & 0xFF;
				}

				@Override
				public void close() throws IOException {
					mClosed = true;
				}
			};
		}

		/**
		 * Return new protocol channel output stream
		 * 
		 * @return New output stream
		 */
		public OutputStream getOutputStream() {
			return new OutputStream() {
				private boolean mClosed;
				private byte[] mBuf;

				{
					mClosed = false;
				}

				@Override
				public void write(int b) throws IOException {
					// The one-byte buffer is created on first use and reused for every single-byte
					// write.
					if (mBuf == null) {
						mBuf = new byte[1];
					}

					mBuf[0] = (byte) (b & 0xFF);
					write(mBuf);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					if (mClosed) {
						throw new IOException("The stream is closed");
					}

					// A null array is passed through, and Channel.write then sends nothing.
					Channel.this.write(b, off, len);
				}

				@Override
				public void write(byte[] b) throws IOException {
					write(b, 0, b.length);
				}

				@Override
				public void close() throws IOException {
					mClosed = true;
				}
			};
		}
	}

	/** callbacks interface */
	public interface ChannelListener {
		public void onLowBattery(boolean state);

		public void onOverHeated(boolean state);

		public void onPaperReady(boolean state);

		public void onReadBarcode();

		public void onReadCard();

		public void onReadEncryptedCard();
	}

	/**
	 * Return protocol channel
	 * 
	 * @param channel
	 *            The index of channel
	 * 
	 * @return protocol channel
	 */
	public Channel getChannel(int channel) {
		// Each call builds a new Channel with its own buffer and event flags but the adapter's
		// shared streams.
		return new Channel( this, channel );
	}
}
