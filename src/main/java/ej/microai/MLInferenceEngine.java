package ej.microai;

import ej.sni.SNI;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The MLInferenceEngine class provides functionality for allocating memory on device for machine learning models and
 * performing inference using those models.
 */
public class MLInferenceEngine implements Closeable {

	/**
	 * The number of bytes to be read from the input stream at a time.
	 */
	private static final int READ_CHUNK_SIZE = 4096;

	/**
	 * Handle to the underlying ML model.
	 */
	private final int modelHandle;

	/**
	 * Model buffer on device. The ML model is read from the input stream one chunk at a time, then a buffer is reserved
	 * to hold the entire model, which is loaded onto it. The buffer is freed when this MLInferenceEngine is closed.
	 */
	private final int modelBuffer;

	/**
	 * Indicates whether this MLInferenceEngine has been closed.
	 */
	private volatile boolean closed;

	/**
	 * Number of input tensors.
	 */
	private final int numberInputTensors;

	/**
	 * Number of output tensors.
	 */
	private final int numberOutputTensors;

	/**
	 * Array of input tensors. Tensors are indexed in the order they appear in the model.
	 */
	private final InputTensor[] inputTensors;

	/**
	 * Array of output tensors. Tensors are indexed in the order they appear in the model.
	 */
	private final OutputTensor[] outputTensors;

	/**
	 * Constructs a new MLInferenceEngine object with the built-in ML model.
	 * 
	 * @param modelPath
	 *            the C path of the model in resources.
	 */
	public MLInferenceEngine(String modelPath) {
		// The path goes to the natives as a C string, and the model is read from resources on the
		// native side.
		modelHandle = MLNatives.initModelFromResource(SNI.toCString(modelPath));
		// Does not use models loaded in buffer
		modelBuffer = 0;
		closed = false;

		// Sets remaining attributes
		numberInputTensors = MLNatives.getInputTensorCount(modelHandle);
		// The counts are read once, after the handle exists, and they fix the sizes of the tensor
		// caches below.
		numberOutputTensors = MLNatives.getOutputTensorCount(modelHandle);
		inputTensors = new InputTensor[numberInputTensors];
		outputTensors = new OutputTensor[numberOutputTensors];
	}

	/**
	 * Constructs a new MLInferenceEngine object with the given ML model. Loads the model from the input stream 4KB at a
	 * time.
	 *
	 * @param is
	 *            the input stream of the ML model.
	 * @throws IOException
	 *             if an I/O error occurs while reading the model from the input stream.
	 */
	public MLInferenceEngine(InputStream is) throws IOException {

		// Reads the whole model, as the stream may report fewer bytes available than the model holds
		ByteArrayOutputStream model = new ByteArrayOutputStream();
		// The stream may return fewer bytes than asked, so only bytesRead bytes of each chunk are
		// kept. A 10000-byte model takes at least three reads, for example 4096, 4096 and 1808.
		byte[] modelData = new byte[READ_CHUNK_SIZE];
		int bytesRead;
		while ((bytesRead = is.read(modelData, 0, READ_CHUNK_SIZE)) != -1) {
			model.write(modelData, 0, bytesRead);
		}
		int totalBytesRead = model.size();

		// Makes space in memory for the ML model and loads it
		modelBuffer = MLNatives.allocateModel(totalBytesRead);
		// The whole model is copied in one call at offset 0. During this call the heap holds both
		// the collected bytes and the copy from toByteArray, besides the native buffer. The stream
		// is not closed here; the caller owns it.
		MLNatives.loadModelChunk(model.toByteArray(), modelBuffer, 0, totalBytesRead);

		// Initializes the model using the model loaded in buffer
		modelHandle = MLNatives.initModelFromBuffer(modelBuffer, totalBytesRead);
		closed = false;

		// Sets remaining attributes
		numberInputTensors = MLNatives.getInputTensorCount(modelHandle);
		numberOutputTensors = MLNatives.getOutputTensorCount(modelHandle);
		inputTensors = new InputTensor[numberInputTensors];
		outputTensors = new OutputTensor[numberOutputTensors];
	}

	/**
	 * Resets the state of the ML interpreter to its initial state.
	 *
	 * @return the status of the operation.
	 */
	public int reset() {
		return MLNatives.reset(modelHandle);
	}

	/**
	 * Runs the ML model.
	 *
	 * @return the status of the operation.
	 */
	public int run() {
		return MLNatives.run(modelHandle);
	}

	/**
	 * Returns the input tensor at the given index from {@link #inputTensors}.
	 *
	 * @param index
	 *            index of input tensor.
	 * @return the input tensor.
	 */
	public InputTensor getInputTensor(int index) {
		// Input and output indices are counted separately, so index 0 here and index 0 in
		// getOutputTensor name different tensors.
		if (index >= numberInputTensors) {
			throw new IllegalArgumentException(
					"Input index " + index + " out of range (length is " + numberInputTensors + ")");
		}
		// Tensors are created on first request and cached, so repeated calls with one index return
		// the same object.
		if (inputTensors[index] == null) {
			inputTensors[index] = new InputTensor(modelHandle, index);
		}
		return inputTensors[index];
	}

	/**
	 * Returns the output tensor at the given index from {@link #outputTensors}.
	 *
	 * @param index
	 *            index of output tensor.
	 * @return the output tensor.
	 */
	public OutputTensor getOutputTensor(int index) {
		if (index >= numberOutputTensors) {
			throw new IllegalArgumentException(
					"Output index " + index + " out of range (length is " + numberOutputTensors + ")");
		}
		if (outputTensors[index] == null) {
			outputTensors[index] = new OutputTensor(modelHandle, index);
		}
		return outputTensors[index];
	}

	/**
	 * Returns {@link #numberInputTensors}.
	 *
	 * @return the number of input tensors.
	 */
	public int getInputTensorCount() {
		return numberInputTensors;
	}

	/**
	 * Returns {@link #numberOutputTensors}.
	 *
	 * @return the number of output tensors.
	 */
	public int getOutputTensorCount() {
		return numberOutputTensors;
	}

	/**
	 * Checks whether this MLInferenceEngine has been closed.
	 *
	 * @return {@code true} if this MLInferenceEngine has been closed, {@code false} otherwise.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Cleans up native resources associated with this MLInferenceEngine. This method is idempotent: invoking it on a
	 * resource that has been closed already has no effect.
	 * 
	 * @see Closeable#close()
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		// The flag is set before the natives are called, so a second call returns at once. The
		// handle is released before the buffer it was initialized from. With the resource
		// constructor, the buffer value passed is 0.
		closed = true;
		MLNatives.clean(modelHandle);
		MLNatives.freeModel(modelBuffer);
	}

}
