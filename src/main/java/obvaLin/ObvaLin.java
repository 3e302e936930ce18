/*
 * Builds a per-interval performance summary for one worker directory from a folder of throughput
 * result files and two metric CSV files in the working directory. The steps depend on their order
 * in main. combineThroughput sets the shared static realStartTime and endTime. calCPUMetric and
 * calMemoryMetric use those to window their samples. getSample then joins the avgThroughout,
 * cpuResult and memoryResult files the first three write, matching rows by position and stopping
 * at the shortest file.
 */
package obvaLin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ObvaLin {
	/**
	 * Bucket width is 300,000 ms, five minutes. A tenth of it, 30 s, is the tolerance used when
	 * opening and closing buckets.
	 */
	public static int intervalTimeMills = 1000 * 60 * 5;
	/**
	 * Set from the first data line of the first throughput file, and only while still null, so
	 * later calls keep the first value.
	 */
	public static Calendar realStartTime = null;
	public static Calendar endTime = null;
	public static int startHour = 15;
	public static int startMinute = 7;
	/**
	 * Static "dd HH:mm" parser assigned in main and used by combineThroughput. The metric methods
	 * declare a local dfOrigin with a different pattern that shadows it.
	 */
	public static SimpleDateFormat dfOrigin = null;

	private static String filePrex = ".";
	private static String workerName = "";

	public static void main(String[] args) {
		// Three or more arguments mean directory, start hour and start minute, with workerName
		// left empty. Exactly two mean directory and worker name. Otherwise "." and "" give the
		// path "./". For "./runs w1" every step works under "./runs/w1".
		if(args != null && args.length > 2) {
			filePrex = args[0];
			startHour = Integer.valueOf(args[1]);
			startMinute = Integer.valueOf(args[2]);
		}else if(args != null && args.length > 1) {
			filePrex = args[0];
			workerName = args[1];
		}
		
		dfOrigin = new SimpleDateFormat("dd HH:mm");
		
		// Holds the current time until combineThroughput overwrites it with the last timestamp it
		// read.
		endTime = Calendar.getInstance();
		
		combineThroughput(filePrex + "/" + workerName);
		calCPUMetric(filePrex + "/" + workerName);
		calMemoryMetric(filePrex + "/" + workerName);
		getSample(filePrex + "/" + workerName);
	}

	public static void calCPUMetric(String _filePrex) {

		String gangliaData = null;
		String[] gangliaDatas = null;

		Calendar cdHold = Calendar.getInstance();
		Calendar cdEnd = Calendar.getInstance();
		Calendar cdChange = Calendar.getInstance();

		// The "+08:00" suffix is matched as literal text, not parsed as an offset, so timestamps
		// are read in the default time zone.
		SimpleDateFormat dfOrigin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'");
		SimpleDateFormat dfResult = new SimpleDateFormat("dd HH:mm");

		FileReader fr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		BufferedWriter writer = null;
		try {
			fr = new FileReader("cpu_metrics.csv");
			br = new BufferedReader(fr);

			fos = new FileOutputStream(_filePrex + "/" + "cpuResult");
			writer = new BufferedWriter(new OutputStreamWriter(fos, "utf-8"));

			float sum = 0;
			float number = 0;
			int average = 0;

			// Clearing leaves MINUTE unset, which marks that no bucket has been opened yet.
			cdHold.clear();

			// Skips the CSV header line.
			br.readLine();

			while (true) {
				gangliaData = br.readLine();
				if (gangliaData == null) {
					break;
				}

				gangliaDatas = gangliaData.split(",");
				
				Date date = dfOrigin.parse(gangliaDatas[0]);

				// only samples between the measured start and end time count
				if(dfResult.parse(dfResult.format(date)).before(dfResult.parse(dfResult.format(realStartTime.getTime())))) {
					continue;
				}else if(dfResult.parse(dfResult.format(date)).after(dfResult.parse(dfResult.format(endTime.getTime())))) {
					continue;
				}
				
				// The first windowed sample opens the first bucket. Its delta is 0, so the next
				// test skips it and it is not counted.
				if (!cdHold.isSet(Calendar.MINUTE)) {
					cdHold.setTime(date);
					cdEnd.setTimeInMillis(date.getTime() + intervalTimeMills);
				}

				cdChange.setTime(date);
				// Samples up to 30 s after the bucket start are ignored. In the next test cdEnd
				// minus cdChange equals 300 s minus the delta, so that branch runs for deltas
				// under 270 s or of at least 300 s, and samples 270–300 s in are dropped. With the
				// bucket at 10:00:00, a 10:01:00 sample is summed, 10:04:40 is dropped and
				// 10:05:00 closes the bucket.
				if (cdChange.getTimeInMillis() - cdHold.getTimeInMillis() <= intervalTimeMills / 10) {
					continue;
				} else if (cdChange.getTimeInMillis() - cdHold.getTimeInMillis() >= intervalTimeMills || cdEnd.getTimeInMillis() - cdChange.getTimeInMillis() > intervalTimeMills / 10) {

					if (cdChange.getTimeInMillis() - cdHold.getTimeInMillis() < intervalTimeMills) {
						number++;
						// Columns 1 and 3 are added per sample, so a row holding 12.5 and 7.5
						// contributes 20.
						sum += Float.valueOf(gangliaDatas[1]);
						sum += Float.valueOf(gangliaDatas[3]);
						continue;
					}

					// Float division. With no summed samples, 0f/0f is NaN and the int cast gives
					// 0. A bucket is written only when a later sample closes it, so the last open
					// bucket produces no line.
					average = (int) (sum / number);

					writer.write(dfResult.format(cdHold.getTime()) + "," + average + "\n");

					average = 0;
					sum = number = 0;

					// The closing sample opens the next bucket and, unlike the very first sample,
					// is counted in it.
					cdHold.setTime(date);
					cdEnd.setTimeInMillis(date.getTime() + intervalTimeMills);
					cdChange.setTime(date);

					number++;
					sum += Float.valueOf(gangliaDatas[1]);
					sum += Float.valueOf(gangliaDatas[3]);

				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Runs after any caught exception too, closing whatever was opened. Closing the buffered
		// reader and writer also closes their underlying streams.
		try {
			if (br != null) {
				br.close();
			}
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void calMemoryMetric(String _filePrex) {
		String gangliaData = null;
		String[] gangliaDatas = null;

		Calendar cdHold = Calendar.getInstance();
		Calendar cdEnd = Calendar.getInstance();
		Calendar cdChange = Calendar.getInstance();

		SimpleDateFormat dfOrigin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+08:00'");
		SimpleDateFormat dfResult = new SimpleDateFormat("dd HH:mm");

		FileReader fr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		BufferedWriter writer = null;
		try {
			// Same bucketing as calCPUMetric, but only column 1 is summed.
			fr = new FileReader("memory_metrics.csv");
			br = new BufferedReader(fr);

			fos = new FileOutputStream(_filePrex + "/" + "memoryResult");
			writer = new BufferedWriter(new OutputStreamWriter(fos, "utf-8"));

			float sum = 0;
			float number = 0;
			int average = 0;

			cdHold.clear();

			br.readLine();

			while (true) {
				gangliaData = br.readLine();
				if (gangliaData == null) {
					break;
				}

				gangliaDatas = gangliaData.split(",");
				Date date = dfOrigin.parse(gangliaDatas[0]);

				if(dfResult.parse(dfResult.format(date)).before(dfResult.parse(dfResult.format(realStartTime.getTime())))) {
					continue;
				}else if(dfResult.parse(dfResult.format(date)).after(dfResult.parse(dfResult.format(endTime.getTime())))) {
					continue;
				}
				
				if (!cdHold.isSet(Calendar.MINUTE)) {
					cdHold.setTime(date);
					cdEnd.setTimeInMillis(date.getTime() + intervalTimeMills);
				}

				cdChange.setTime(date);
				if (cdChange.getTimeInMillis() - cdHold.getTimeInMillis() <= intervalTimeMills / 10) {
					continue;
				} else if (cdChange.getTimeInMillis() - cdHold.getTimeInMillis() >= intervalTimeMills || cdEnd.getTimeInMillis() - cdChange.getTimeInMillis() > intervalTimeMills / 10) {

					if (cdChange.getTimeInMillis() - cdHold.getTimeInMillis() < intervalTimeMills) {
						number++;
						sum += Float.valueOf(gangliaDatas[1]);
						continue;
					}

					// Scales the sum down by one million before averaging. Samples of
					// 2,000,000,000 and 3,000,000,000 sum to 5000, which is written as 2500.
					sum = sum / 1000000;

					average = (int) (sum / number);

					writer.write(dfResult.format(cdHold.getTime()) + "," + average + "\n");

					average = 0;
					sum = number = 0;

					cdHold.setTime(date);
					cdEnd.setTimeInMillis(date.getTime() + intervalTimeMills);
					cdChange.setTime(date);

					number++;
					sum += Float.valueOf(gangliaDatas[1]);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			if (br != null) {
				br.close();
			}
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void combineThroughput(String _filePrex) {
		String headerMetric = null;
		// Each entry of stormResult is opened. File.listFiles gives no guaranteed order, so which
		// file supplies the header lines and the time column can vary.
		List<FileReader> throughputFiles = getAllFiles(new File(_filePrex + "/" + "stormResult"));
		List<BufferedReader> readerArrays = new ArrayList<BufferedReader>();

		BufferedWriter bw = null;
		try {
			FileOutputStream outputfw = new FileOutputStream(_filePrex + "/" + "avgThroughout");
			bw = new BufferedWriter(new OutputStreamWriter(outputfw, "utf-8"));

			for (FileReader fr : throughputFiles) {
				BufferedReader br = new BufferedReader(fr);

				// Each file starts with a header line and a metric line. Only the first file's
				// pair is copied to avgThroughout, and getSample later repeats that metric line in
				// every row.
				String headers = br.readLine();
				String metric = br.readLine();

				if (headerMetric == null) {
					headerMetric = metric;
					bw.write(headers + "\n");
					bw.write(metric + "\n");
				}

				readerArrays.add(br);
			}

			String data = null;
			String lastData = null;
			String time = null;

			int avgThroughoutSum = 0;
			int avgLatency = 0;

			int fileNumber = readerArrays.size();
			boolean isValid = true;

			// Each pass reads one line from every file in turn. Throughputs are summed and
			// latencies averaged over the file count, and the time comes from the first file's
			// line. "05 10:00,100,20" and "05 10:00,150,30" give "05 10:00,250,25". If a file ends
			// mid-pass, that pass's partial sums are never written.
			reading: while (true) {
				for (int i = 0; i < readerArrays.size(); i++) {
					BufferedReader br = readerArrays.get(i);

					// the first exhausted result file ends the run
					if ((data = br.readLine()) == null) {
						// endTime becomes the timestamp of the last line read.
						endTime.setTime(dfOrigin.parse(lastData.split(",")[0]));
						break reading;
					}
					lastData = data;
					String[] datas = data.split(",");

					if (time == null) {

						if (realStartTime == null) {
							realStartTime = Calendar.getInstance();

							// Parsed with the static "dd HH:mm" pattern, which is also the
							// minute-level form the metric methods compare against.
							realStartTime.setTime(dfOrigin.parse(datas[0]));

						}

						time = datas[0].trim();
					}

					avgThroughoutSum += Integer.valueOf(datas[1].trim());
					avgLatency += Integer.valueOf(datas[2]);
				}

				if (isValid) {
					bw.write(time + "," + avgThroughoutSum + "," + (avgLatency / fileNumber) + "\n");

					time = null;

					avgThroughoutSum = 0;
					avgLatency = 0;

					bw.flush();
				}
				isValid = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		try {
			for (BufferedReader br : readerArrays) {
				br.close();
			}
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void getSample(String _filePrex) {
		FileReader cpufr = null;
		BufferedReader cpuMetric = null;

		FileReader memoryfr = null;
		BufferedReader memoryMetric = null;

		FileReader throughputfr = null;
		BufferedReader throughputMetric = null;

		BufferedWriter bw = null;

		String otherMetric = null;
		// Drops the first two characters. "./runs/w1" becomes "runs/w1", and the output file
		// becomes "./sampleOutput/runs_w1_output".
		String pureFileName = _filePrex.substring(2,_filePrex.length());    

		try {
			FileOutputStream fw = new FileOutputStream("./sampleOutput/" + pureFileName.replace("/", "_") + "_output");
			bw = new BufferedWriter(new OutputStreamWriter(fw, "utf-8"));

			cpufr = new FileReader(_filePrex + "/" + "cpuResult");
			cpuMetric = new BufferedReader(cpufr);

			memoryfr = new FileReader(_filePrex + "/" + "memoryResult");
			memoryMetric = new BufferedReader(memoryfr);

			throughputfr = new FileReader(_filePrex + "/" + "avgThroughout");
			throughputMetric = new BufferedReader(throughputfr);

			// file 表头
			bw.write("dataRate,");
			// The first line of avgThroughout is the throughput header, so the output header is
			// dataRate, those names, then the fixed metric columns.
			bw.write(throughputMetric.readLine());
			bw.write(",cpu_used(%),memory_used(M),complete_latency(ms)" + " \n");

			otherMetric = throughputMetric.readLine();

			String cpu = null;
			String memory = null;
			String throughput = null;

			String[] throughputs = null;
			String[] cpus = null;

			cpu = cpuMetric.readLine();
			memory = memoryMetric.readLine();
			throughput = throughputMetric.readLine();

			while (true) {

				if (cpu == null || memory == null || throughput == null) {
					break;
				}

				// Each row holds summed throughput, the copied metric line, the CPU average, the
				// memory average and the averaged latency. Rows are paired by position, and their
				// time columns are never compared.
				bw.write(throughput.split(",")[1] + "," + otherMetric + "," + cpu.split(",")[1] + "," + memory.split(",")[1] + "," + throughput.split(",")[2] + "\n");

				cpu = cpuMetric.readLine();
				memory = memoryMetric.readLine();
				throughput = throughputMetric.readLine();

			}

			bw.flush();
			bw.close();

			cpuMetric.close();
			memoryMetric.close();
			throughputMetric.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a FileReader for each entry of the directory. Entries that fail to open are printed
	 * and left out, so the list can be shorter than the listing. The caller owns and closes the
	 * readers.
	 */
	public static List<FileReader> getAllFiles(File file) {
		List<FileReader> valueFiles = new ArrayList<FileReader>();
		File[] fs = file.listFiles();
		for (int i = 0; i < fs.length; i++) {
			try {
				valueFiles.add(new FileReader(fs[i]));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return valueFiles;
	}
}
