package ej.microai;

/**
 * The MLNatives class provides natives for the MLInferenceEngine class.
 */
class MLNatives {

	/** Cannot use constructor */
	private MLNatives() {

	}

	/**
	 * Loads a TensorFlow Lite model from a resource and returns a handle linked to the model.
	 *
	 * @param cPath
	 *            the C path of the model resource.
	 * @return the handle to the model.
	 */
	static native int initModelFromResource(byte[] cPath);

	/**
	 * Reserves space in memory for the model.
	 *
	 * @param modelSize
	 *            the size of the model to allocate memory for.
	 * @return the address of the allocated buffer.
	 */
	static native int allocateModel(int modelSize);

	/**
	 * Frees the space in memory for the model.
	 *
	 * @param modelBuffer
	 *            the memory address of the model.
	 */
	static native void freeModel(int modelBuffer);

	/**
	 * Loads a chunk of a TensorFlow Lite model into the model buffer.
	 *
	 * @param modelData
	 *            the bytes of the chunk.
	 * @param modelBuffer
	 *            the memory address of the model.
	 * @param offset
	 *            the offset in the model buffer at which the chunk is written.
	 * @param length
	 *            the number of bytes of the chunk.
	 */
	static native void loadModelChunk(byte[] modelData, int modelBuffer, int offset, int length);

	/**
	 * Initializes a TensorFlow Lite model from a buffer and returns a handle linked to the model.
	 *
	 * @param modelBuffer
	 *            the model's buffer in memory that holds the entire TensorFlow Lite model.
	 * @param modelSize
	 *            the size of the TensorFlow Lite model.
	 * @return the handle to the model.
	 */
	static native int initModelFromBuffer(int modelBuffer, int modelSize);

	/**
	 * Reset the state of the ML interpreter to its initial state.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @return the status code of the operation.
	 */
	static native int reset(int modelHandle);

	/**
	 * Runs the ML model.
	 * 
	 * @param modelHandle
	 *            the model handle.
	 * @return the status code of the operation.
	 */
	static native int run(int modelHandle);

	/**
	 * Cleans up the model handle to release the allocated space.
	 *
	 * @param modelHandle
	 *            the model handle.
	 */
	static native void clean(int modelHandle);

	/**
	 * Gets the number of input tensors in the model.
	 * 
	 * @param modelHandle
	 *            the model handle.
	 * @return the number of input tensors.
	 */
	static native int getInputTensorCount(int modelHandle);

	/**
	 * Gets the number of output tensors in the model.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @return the number of output tensors.
	 */
	static native int getOutputTensorCount(int modelHandle);

	/**
	 * Sets the input tensor data for a model using byte array elements.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @param inputData
	 *            the input data.
	 */
	static native void setInputDataAsByteArray(int modelHandle, int tensorIndex, byte[] inputData);

	/**
	 * Sets the input tensor data for a model using integer array elements.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @param inputData
	 *            the input data.
	 */
	static native void setInputDataAsIntArray(int modelHandle, int tensorIndex, int[] inputData);

	/**
	 * Sets the input tensor data for a model using float array elements.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @param inputData
	 *            the input data.
	 */
	static native void setInputDataAsFloatArray(int modelHandle, int tensorIndex, float[] inputData);

	/**
	 * Returns whether the output from the model is quantized or not.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return {@code true} if tensor is quantized, {@code false} otherwise.
	 */
	static native boolean outputQuantized(int modelHandle, int tensorIndex);

	/**
	 * Returns whether the input to the model is quantized or not.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return {@code true} if input is quantized, {@code false} otherwise.
	 */
	static native boolean inputQuantized(int modelHandle, int tensorIndex);

	/**
	 * Gets the data type of the output tensor from the model.
	 * 
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return the data type.
	 */
	static native int getOutputDataType(int modelHandle, int tensorIndex);

	/**
	 * Gets the data type of the input tensor from the model.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return the data type.
	 */
	static native int getInputDataType(int modelHandle, int tensorIndex);

	/**
	 * Returns the scale parameter of the output tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return the scale parameter.
	 */
	static native float getOutputScale(int modelHandle, int tensorIndex);

	/**
	 * Returns the scale parameter of the input tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return the scale parameter.
	 */
	static native float getInputScale(int modelHandle, int tensorIndex);

	/**
	 * Returns the zero point parameter of the output tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return the zero point parameter.
	 */
	static native int getOutputZeroPoint(int modelHandle, int tensorIndex);

	/**
	 * Returns the zero point parameter of the input tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return the zero point parameter.
	 */
	static native int getInputZeroPoint(int modelHandle, int tensorIndex);

	/**
	 * Gets the number of bytes required by the output tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return the number of bytes.
	 */
	static native int getOutputNumBytes(int modelHandle, int tensorIndex);

	/**
	 * Gets the number of bytes required by the input tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return the number of bytes.
	 */
	static native int getInputNumBytes(int modelHandle, int tensorIndex);

	/**
	 * Gets the number of elements in the input tensor array.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return the number of elements.
	 */
	static native int getInputNumElements(int modelHandle, int tensorIndex);

	/**
	 * Gets the number of elements in the output tensor array.
	 * 
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return the number of elements.
	 */
	static native int getOutputNumElements(int modelHandle, int tensorIndex);

	/**
	 * Gets the number of dimensions in the input tensor array.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @return the number of dimensions.
	 */
	static native int getInputNumDimensions(int modelHandle, int tensorIndex);

	/**
	 * Gets the number of dimensions in the output tensor array.
	 * 
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @return the number of dimensions.
	 */
	static native int getOutputNumDimensions(int modelHandle, int tensorIndex);

	/**
	 * Gets the shape information of the input tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the input tensor.
	 * @param sizes
	 *            the buffer for storing tensor dimensions.
	 */
	static native void getInputShape(int modelHandle, int tensorIndex, int[] sizes);

	/**
	 * Gets the shape information of the output tensor.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @param sizes
	 *            the buffer for storing tensor dimensions.
	 */
	static native void getOutputShape(int modelHandle, int tensorIndex, int[] sizes);

	/**
	 * Gets the copy of output from the model data as a byte array.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @param outputBuffer
	 *            the byte buffer for model output.
	 */
	static native void getOutputDataAsByteArray(int modelHandle, int tensorIndex, byte[] outputBuffer);

	/**
	 * Gets the copy of output from the model data as an integer array.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @param outputBuffer
	 *            the integer buffer for model output.
	 */
	static native void getOutputDataAsIntegerArray(int modelHandle, int tensorIndex, int[] outputBuffer);

	/**
	 * Gets the copy of output from the model data as a float array.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param tensorIndex
	 *            the index of the output tensor.
	 * @param outputBuffer
	 *            the float buffer for model output.
	 */
	static native void getOutputDataAsFloatArray(int modelHandle, int tensorIndex, float[] outputBuffer);

}
