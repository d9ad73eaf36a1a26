package ej.microai;

/**
 * The InputTensor class represents an input tensor of an ML model, into which the input data is written.
 */
public class InputTensor extends Tensor {

	/**
	 * Creates a new InputTensor object with the given model handle and tensor index.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param index
	 *            the tensor index.
	 */
	InputTensor(int modelHandle, int index) {
		// OutputTensor passes false here.
		super(modelHandle, index, true);
	}

	/**
	 * Sets the input data of the tensor from a byte array.
	 *
	 * @param inputData
	 *            the input data.
	 */
	public void setInputData(byte[] inputData) {
		// Callers quantize first, as value / scale + zero point; uint8 values above 127 go in as
		// negative bytes.
		MLNatives.setInputDataAsByteArray(modelHandle, tensorIndex, inputData);
	}

	/**
	 * Sets the input data of the tensor from an integer array.
	 *
	 * @param inputData
	 *            the input data.
	 */
	public void setInputData(int[] inputData) {
		MLNatives.setInputDataAsIntArray(modelHandle, tensorIndex, inputData);
	}

	/**
	 * Sets the input data of the tensor from a float array.
	 *
	 * @param inputData
	 *            the input data.
	 */
	public void setInputData(float[] inputData) {
		// Used for a tensor that is not quantized, as Infer does.
		MLNatives.setInputDataAsFloatArray(modelHandle, tensorIndex, inputData);
	}

}
