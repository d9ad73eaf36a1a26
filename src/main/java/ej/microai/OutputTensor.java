package ej.microai;

/**
 * The OutputTensor class represents an output tensor of an ML model, from which the output data is read.
 */
public class OutputTensor extends Tensor {

	/**
	 * Creates a new OutputTensor object with the given model handle and tensor index.
	 *
	 * @param modelHandle
	 *            the model handle.
	 * @param index
	 *            the tensor index.
	 */
	OutputTensor(int modelHandle, int index) {
		// InputTensor passes true here.
		super(modelHandle, index, false);
	}

	/**
	 * Gets a copy of the output data of the tensor as a byte array.
	 *
	 * @param outputData
	 *            the buffer receiving the output data.
	 */
	public void getOutputData(byte[] outputData) {
		// The caller owns the buffer and sizes it, as Infer does from getNumberElements. Bytes
		// come back signed: mask uint8 values with 0xFF, then dequantize as (value - zero point) *
		// scale.
		MLNatives.getOutputDataAsByteArray(modelHandle, tensorIndex, outputData);
	}

	/**
	 * Gets a copy of the output data of the tensor as an integer array.
	 *
	 * @param outputData
	 *            the buffer receiving the output data.
	 */
	public void getOutputData(int[] outputData) {
		// The tests read int32 tensors this way.
		MLNatives.getOutputDataAsIntegerArray(modelHandle, tensorIndex, outputData);
	}

	/**
	 * Gets a copy of the output data of the tensor as a float array.
	 *
	 * @param outputData
	 *            the buffer receiving the output data.
	 */
	public void getOutputData(float[] outputData) {
		MLNatives.getOutputDataAsFloatArray(modelHandle, tensorIndex, outputData);
	}

}
