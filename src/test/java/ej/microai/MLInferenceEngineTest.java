package ej.microai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the jobs of the library through MLInferenceEngine, on the test models described in models.py.
 */
public class MLInferenceEngineTest {

	/**
	 * Loads the native library, as the host does.
	 */
	@BeforeClass
	public static void loadNatives() {
		System.loadLibrary("microai");
	}

	/**
	 * Loads a model from an application resource.
	 */
	@Test
	public void loadsFromResource() {
		try (MLInferenceEngine engine = new MLInferenceEngine("/mixed.tflite")) {
			assertEquals(6, engine.getInputTensorCount());
			assertEquals(3, engine.getOutputTensorCount());
		}
	}

	/**
	 * Loads a model over 4 KB from an input stream and runs it on float data: the outputs only hold when every chunk
	 * read landed in place. The stream, as one over a channel or network, reports no bytes available.
	 *
	 * @throws IOException
	 *             if the model can't be read.
	 */
	@Test
	public void loadsFromInputStreamInChunksAndRunsFloats() throws IOException {
		// Wrapping the resource in a channel gives a stream whose available() is 0, so loading
		// can't size itself from it.
		try (InputStream model = Channels
				.newInputStream(Channels.newChannel(getClass().getResourceAsStream("/dense.tflite")));
				MLInferenceEngine engine = new MLInferenceEngine(model)) {
			float[] input = new float[600];
			for (int i = 0; i < input.length; i++) {
				input[i] = i;
			}
			engine.getInputTensor(0).setInputData(input);
			assertEquals(0, engine.run());
			float[] output = new float[2];
			engine.getOutputTensor(0).getOutputData(output);
			assertArrayEquals(new float[] { 179700.25f, 270299.0f }, output, 0);
		}
	}

	/**
	 * Describes input and output tensors, each with its own values.
	 */
	@Test
	public void describesTensors() {
		try (MLInferenceEngine mixed = new MLInferenceEngine("/mixed.tflite");
				MLInferenceEngine dense = new MLInferenceEngine("/dense.tflite")) {
			assertTensor(mixed.getInputTensor(0), Tensor.DataType.UINT8, new int[] { 1, 4 }, 4, 4, true, 0.5f, 10);
			assertTensor(mixed.getOutputTensor(1), Tensor.DataType.INT8, new int[] { 1, 4 }, 4, 4, true, 0.5f, 0);
			// Not quantized: 4 int32 elements take 16 bytes, and 600 floats take 2400.
			assertTensor(mixed.getInputTensor(4), Tensor.DataType.INT32, new int[] { 2, 2 }, 4, 16, false, 0, 0);
			assertTensor(dense.getInputTensor(0), Tensor.DataType.FLOAT32, new int[] { 1, 600 }, 600, 2400, false, 0,
					0);
		}
	}

	/**
	 * Runs quantized uint8 and int8 data, and int32 data.
	 */
	@Test
	public void runsBytesAndIntegers() {
		try (MLInferenceEngine engine = new MLInferenceEngine("/mixed.tflite")) {
			// uint8, scale 0.5, zero point 10: 1, 2, 3, 100 plus 0, 1, 2, 100, into scale 1, zero point 0
			engine.getInputTensor(0).setInputData(new byte[] { 12, 14, 16, (byte) 210 });
			engine.getInputTensor(1).setInputData(new byte[] { 10, 12, 14, (byte) 210 });
			// int8, scale 0.25, zero point -3: -1, 0.5, 1, 2 plus 0.5, 0.5, -2, 1, into scale 0.5, zero point 0
			engine.getInputTensor(2).setInputData(new byte[] { -7, -1, 1, 5 });
			engine.getInputTensor(3).setInputData(new byte[] { -1, -1, -11, 1 });
			engine.getInputTensor(4).setInputData(new int[] { 1, 2, 3, 4 });
			engine.getInputTensor(5).setInputData(new int[] { 10, -20, 30, -40 });
			assertEquals(0, engine.run());

			byte[] bytes = new byte[4];
			engine.getOutputTensor(0).getOutputData(bytes);
			// Sums at scale 1: 1+0, 2+1, 3+2 and 100+100; 200 again needs the cast.
			assertArrayEquals(new byte[] { 1, 3, 5, (byte) 200 }, bytes);
			engine.getOutputTensor(1).getOutputData(bytes);
			// Sums -0.5, 1, -1 and 3, stored at scale 0.5 as -1, 2, -2 and 6.
			assertArrayEquals(new byte[] { -1, 2, -2, 6 }, bytes);
			int[] integers = new int[4];
			engine.getOutputTensor(2).getOutputData(integers);
			// Output 2 is the sum of int32 inputs 4 and 5: 1+10, 2-20, 3+30, 4-40.
			assertArrayEquals(new int[] { 11, -18, 33, -36 }, integers);
		}
	}

	/**
	 * Resets a model after a run: its outputs read back as zeros.
	 */
	@Test
	public void resets() {
		try (MLInferenceEngine engine = new MLInferenceEngine("/mixed.tflite")) {
			engine.getInputTensor(4).setInputData(new int[] { 1, 2, 3, 4 });
			assertEquals(0, engine.run());
			assertEquals(0, engine.reset());
			// Filled with -1 so that zeros prove the read overwrote the buffer.
			int[] output = { -1, -1, -1, -1 };
			engine.getOutputTensor(2).getOutputData(output);
			assertArrayEquals(new int[4], output);
		}
	}

	/**
	 * Closes an engine once: a second close has no effect.
	 */
	@Test
	public void closesOnce() {
		MLInferenceEngine engine = new MLInferenceEngine("/mixed.tflite");
		assertFalse(engine.isClosed());
		engine.close();
		assertTrue(engine.isClosed());
		engine.close();
		assertTrue(engine.isClosed());
	}

	/**
	 * Rejects an input or output index past the count.
	 */
	@Test
	public void rejectsIndexPastCount() {
		try (MLInferenceEngine engine = new MLInferenceEngine("/mixed.tflite")) {
			// An index equal to the count is the first one rejected, and the message must match
			// word for word.
			assertRejected(() -> engine.getInputTensor(6), "Input index 6 out of range (length is 6)");
			assertRejected(() -> engine.getOutputTensor(3), "Output index 3 out of range (length is 3)");
		}
	}

	/**
	 * Asserts what a tensor describes; the quantization parameters only when it is quantized.
	 */
	private static void assertTensor(Tensor tensor, int dataType, int[] shape, int elements, int bytes,
			boolean quantized, float scale, int zeroPoint) {
		assertEquals(dataType, tensor.getDataType());
		assertEquals(shape.length, tensor.getNumberDimensions());
		int[] sizes = new int[shape.length];
		tensor.getShape(sizes);
		assertArrayEquals(shape, sizes);
		assertEquals(elements, tensor.getNumberElements());
		assertEquals(bytes, tensor.getNumberBytes());
		assertEquals(quantized, tensor.isQuantized());
		if (quantized) {
			assertEquals(scale, tensor.getQuantizationParams().getScale(), 0);
			assertEquals(zeroPoint, tensor.getQuantizationParams().getZeroPoint());
		}
	}

	/**
	 * Asserts that a call throws an IllegalArgumentException with the given message.
	 */
	private static void assertRejected(Runnable call, String message) {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below lets through.
			fail("no exception");
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

}
