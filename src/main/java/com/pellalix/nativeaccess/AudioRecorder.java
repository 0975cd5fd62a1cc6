/*
 * Records microphone audio to a fixed AMR file in the app cache directory and plays audio files
 * back, keeping at most one recorder and one player in static fields. Calls to start and stop are
 * paired: start refuses while a recorder exists, and stop releases it and returns the file path,
 * or an empty string if nothing was recording.
 */
package com.pellalix.nativeaccess;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public final class AudioRecorder
{
	private static MediaRecorder mediaRecorder;
	private static MediaPlayer mediaPlayer = null;

	public static boolean start()
	{
		return doStart();
	}

	private static boolean doStart()
	{
		// A non-null recorder means a recording is in progress, so a second start returns false.
		if (mediaRecorder != null)
		{
			return false;
		}

		String cache = FileUtil.externalCacheDir();
		if(!FileUtil.isDirectoryExist(cache))
			FileUtil.addDirectory(cache);

		// Every recording overwrites the same record.amr, so the path stop returns always holds
		// the newest recording.
		String filePath = cache+"record.amr";

		// MediaRecorder needs this order: the audio source, then the output format, then the
		// output file and encoder, then prepare and start.
		mediaRecorder = new MediaRecorder();
		// 指定音频来源（麦克）
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 指定音频输出格式
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// 指定输出文件
		mediaRecorder.setOutputFile(filePath);
		// 指定音频编码方式
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// 调用prepare方法
		try
		{
			mediaRecorder.prepare();
			// 开始录制
			mediaRecorder.start();

			return true;
		}
		catch (Exception e)
		{
			Log.e("AudioRecorder", "start:" + e.getMessage());
			// Released so a later start can try again.
			mediaRecorder.release();
			mediaRecorder = null;
			return false;
		}
	}

	/**
	 * 播放录音文件.
	 *
	 * @param wstrFileName    文件名。
	 */
	public static boolean playRecord(String wstrFileName)
	{
		// Only an IOException is turned into false; any other exception from the player propagates
		// to the caller.
		boolean bPlaying = true;

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = new MediaPlayer();

		try
		{
			mediaPlayer.setDataSource(wstrFileName);
			mediaPlayer.prepare();
			mediaPlayer.start();

			mediaPlayer.setLooping(false);//设置循环

		}
		catch (IOException e1)
		{
			bPlaying = false;
			Log.e ("PlayRecord", "播放失败");
		}

		return bPlaying;
	}

	/**
	 * 停止录音文件的播放.
	 */
	public static void stopPlayRecord()
	{
		if (null != mediaPlayer)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public static String stop()
	{
		if (mediaRecorder != null)
		{
			// stop throws when nothing was recorded; the recorder is released all the same.
			try
			{
				mediaRecorder.stop();
			}
			finally
			{
				mediaRecorder.release();
				mediaRecorder = null;
			}

			return FileUtil.externalCacheDir() + "record.amr";
		}
		return "";
	}
}
