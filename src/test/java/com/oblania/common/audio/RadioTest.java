package com.oblania.common.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oblania.common.R;
import com.oblania.common.audio.RadioStateMachine.RadioState;
import com.oblania.common.audio.RadioStateMachine.Trigger;
import com.zenvobex.android.genericpassenger.JobTest;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.PassengerServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The push-to-talk radio as a caller wires it: record, encode to MP3, send over the app's socket, play after the beep. */
public class RadioTest extends JobTest {

	final List<RadioState> states = new CopyOnWriteArrayList<>();
	final List<String> results = new CopyOnWriteArrayList<>();
	final List<DataSource> played = new CopyOnWriteArrayList<>();
	final Queue<String> queue = new ConcurrentLinkedQueue<>();
	RadioStateMachine machine;
	RadioController radio;
	static final PrintStream console = System.out;

	@After
	public void restoreStdout() {
		System.setOut(console);
	}

	@Test
	public void recordsEncodesSendsAndPlaysQueuedAudioAfterTheBeep() throws Exception {
		signUp("Radio");
		assertTrue(host.await(() -> PassengerMessageHandler.mConnection.isConnected(), 5000));
		ByteArrayOutputStream log = teeStdout();
		deviceAudio(true);
		wire();

		radio.operateRadio(Trigger.RECORD);
		host.settle(600);
		radio.operateRadio(Trigger.END_RECORD);
		assertTrue("states " + states + " results " + results, host.await(() -> results.contains("onSuccess")
				&& log.toString().contains("-> " + AudioBroadcaster.ACTION), 10000));
		assertEquals(List.of(RadioState.RECORDING, RadioState.ENCODING, RadioState.SENDING, RadioState.IDLE), states);
		File mp3 = new File(host.app().getCacheDir(), radio.getFilename());
		File pcm = new File(mp3.getPath().replace(".mp3", ".pcm"));
		assertTrue("pcm " + pcm.length(), pcm.length() >= 8000); // about 600 ms at 16 000 bytes a second
		byte[] head = Files.readAllBytes(mp3.toPath());
		assertTrue("mp3 " + head.length, head.length > 400 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);

		states.clear();
		queue.add(mp3.getPath());
		radio.operateRadio(Trigger.PLAY);
		host.idle();
		assertEquals(RadioState.BEEPING, machine.getCurrentState()); // the beep lasts its 300 ms
		host.advance(300);
		host.advance(300);
		assertEquals(List.of(RadioState.BEEPING, RadioState.PLAYING, RadioState.IDLE), states);
		long beep = host.app().getResources().openRawResourceFd(R.raw.pip_pip).getStartOffset();
		assertArrayEquals(new DataSource[] {DataSource.toDataSource("raw@" + beep), DataSource.toDataSource(mp3.getPath())},
				played.toArray());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void anEmptyRecordingOrAClosedSocketEndsInOnError() throws Exception {
		deviceAudio(false); // the microphone gives nothing
		wire();
		radio.operateRadio(Trigger.RECORD);
		host.settle(300);
		radio.operateRadio(Trigger.END_RECORD);
		assertTrue(host.await(() -> results.contains("onError"), 2000));
		assertEquals(List.of(RadioState.RECORDING, RadioState.ENCODING, RadioState.IDLE), states);
		assertFalse(new File(host.app().getCacheDir(), radio.getFilename()).exists());

		// A recording sent while the socket is closed: reported, and the radio is free again.
		states.clear();
		results.clear();
		deviceAudio(true);
		radio.operateRadio(Trigger.RECORD);
		host.settle(300);
		radio.operateRadio(Trigger.END_RECORD);
		assertTrue(host.await(() -> results.contains("onError") && states.contains(RadioState.IDLE), 10000));
		assertEquals(List.of(RadioState.RECORDING, RadioState.ENCODING, RadioState.SENDING, RadioState.IDLE), states);
	}

	/** The caller's wiring, as in the README example. */
	private void wire() {
		Context ctx = host.app();
		machine = new RadioStateMachine();
		machine.addObserver((o, state) -> states.add((RadioState) state));
		radio = new RadioController(machine, new SpeechRecorder(ctx), new AudioPlayerWithCallback(ctx), queue);
		machine.setController(radio);
		radio.prepareForUpload(new AudioBroadcaster(PassengerServiceImpl.getInstance(ctx), PassengerMessageHandler.mConnection),
				new RadioController.UploadListener() {
					@Override
					public void onSuccess() {
						results.add("onSuccess");
					}

					@Override
					public void onError() {
						results.add("onError");
					}
				});
	}

	/**
	 * The host's part: a microphone that hears a 440 Hz tone (or nothing) in real time, and media that lasts 300 ms;
	 * each sound played is noted, a raw resource as "raw@offset".
	 */
	private void deviceAudio(boolean speaks) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; speaks && i < size; i++, t++) {
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
				}
				return speaks ? size : 0;
			}
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
	}

	/** What the backend stand-in logs from now on (it still reaches the console). */
	private static ByteArrayOutputStream teeStdout() {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public synchronized void write(int b) {
				console.write(b);
				copy.write(b);
			}
		}, true));
		return copy;
	}
}
