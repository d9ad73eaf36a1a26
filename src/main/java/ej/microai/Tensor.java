package ej.microai;

/**
 * The Tensor class represents input and output tensors for ML models.
 */
public class Tensor {

	/**
	 * The input and output tensor data types.
	 */
	public static class DataType {

		/** Cannot use constructor */
		private DataType() {

		}

		/**
		 * Unknown data type.
		 */
		public static final int UNKNOWN = 0;

		/**
		 * Int8 data type.
		 */
		public static final int INT8 = 1;

		/**
		 * UInt8 data type.
		 */
		public static final int UINT8 = 2;

		/**
		 * Float32 data type.
		 */
		public static final int FLOAT32 = 3;

		/**
		 * Int32 data type.
		 */
		public static final int INT32 = 4;

		/**
		 * UInt32 data type.
		 */
		public static final int UINT32 = 5;
	}

	/**
	 * The quantization parameters of the tensor.
	 */
	public static class QuantizationParameters {

		/**
		 * The scale for converting the output to its original form.
		 */
		private final float scale;

		/**
		 * The zero-point used for scaling output, typically zero.
		 */
		private final int zeroPoint;

		/**
		 * Constructs a new QuantizationParameters object with the given zero-point and scale.
		 * 
		 * @param zeroPoint
		 *            the zero-point used for scaling output, typically zero.
		 * @param scale
		 *            the scale for converting the output to its original form.
		 */
		public QuantizationParameters(int zeroPoint, float scale) {
			// Arguments come zero-point first, unlike the field order. Under affine quantization a
			// stored value q stands for scale * (q - zeroPoint); for example, scale 0.5 and
			// zero-point -128 map q = -118 to 5.0.
			this.scale = scale;
			this.zeroPoint = zeroPoint;
		}

		/**
		 * Returns {@link #scale}.
		 *
		 * @return the scale
		 */
		public float getScale() {
			return scale;
		}

		/**
		 * Returns {@link #zeroPoint}.
		 *
		 * @return the zeroPoint
		 */
		public int getZeroPoint() {
			return zeroPoint;
		}

	}

	/**
	 * Handle to the underlying ML model.
	 */
	final int modelHandle;

	/**
	 * Index of the tensor.
	 */
	final int tensorIndex;

	/**
	 * Indicates whether this tensor is an input tensor. If {@code false}, this tensor is an output tensor.
	 */
	private final boolean isInputTensor;

	/**
	 * Creates a new Tensor object with the given model handle and tensor index.
	 * 
	 * @param modelHandle
	 *            the model handle.
	 * @param index
	 *            the tensor index.
	 * @param isInputTensor
	 *            {@code true} if tensor is an input tensor, {@code false} otherwise.
	 */
	Tensor(int modelHandle, int index, boolean isInputTensor) {
		// The modelHandle and tensorIndex fields are package-private so other classes in this
		// package can pass them to the natives.
		this.modelHandle = modelHandle;
		this.tensorIndex = index;
		this.isInputTensor = isInputTensor;
	}

	/**
	 * Gets the data type of the Tensor.
	 * 
	 * @return the data type.
	 */
	public int getDataType() {
		int dataType;
		// The flag picks between the input and output natives for the same index, and the two
		// index ranges are separate. Nothing is cached here: every getter asks the natives again
		// on each call.
		if (isInputTensor) {
			dataType = MLNatives.getInputDataType(modelHandle, tensorIndex);
		} else {
			dataType = MLNatives.getOutputDataType(modelHandle, tensorIndex);
		}
		// The raw int is returned as the natives give it; compare it with the DataType constants.
		return dataType;
	}

	/**
	 * Return the number of bytes required by the tensor.
	 * 
	 * @return the number of bytes required.
	 */
	public int getNumberBytes() {
		int numberBytes;
		if (isInputTensor) {
			numberBytes = MLNatives.getInputNumBytes(modelHandle, tensorIndex);
		} else {
			numberBytes = MLNatives.getOutputNumBytes(modelHandle, tensorIndex);
		}
		return numberBytes;
	}

	/**
	 * Returns the number of dimensions in the tensor array.
	 *
	 * @return The number of dimensions.
	 */
	public int getNumberDimensions() {
		int numberDimensions;
		if (isInputTensor) {
			numberDimensions = MLNatives.getInputNumDimensions(modelHandle, tensorIndex);
		} else {
			numberDimensions = MLNatives.getOutputNumDimensions(modelHandle, tensorIndex);
		}
		return numberDimensions;
	}

	/**
	 * Returns the number of elements in the tensor array.
	 *
	 * @return The number of elements.
	 */
	public int getNumberElements() {
		int numberElements;
		if (isInputTensor) {
			numberElements = MLNatives.getInputNumElements(modelHandle, tensorIndex);
		} else {
			numberElements = MLNatives.getOutputNumElements(modelHandle, tensorIndex);
		}
		return numberElements;
	}

	/**
	 * Returns the quantization parameters of the tensor.
	 * 
	 * @return the quantization parameters.
	 */
	public QuantizationParameters getQuantizationParams() {
		int zeroPoint;
		float scale;
		// Both values are queried on every call, and a new object is returned each time.
		if (isInputTensor) {
			zeroPoint = MLNatives.getInputZeroPoint(modelHandle, tensorIndex);
			scale = MLNatives.getInputScale(modelHandle, tensorIndex);
		} else {
			zeroPoint = MLNatives.getOutputZeroPoint(modelHandle, tensorIndex);
			scale = MLNatives.getOutputScale(modelHandle, tensorIndex);
		}
		return new QuantizationParameters(zeroPoint, scale);
	}

	/**
	 * Returns the shape information of the tensor.
	 * 
	 * @param sizes
	 *            the buffer receiving the size of each dimension of the tensor.
	 */
	public void getShape(int[] sizes) {
		// The natives write into the caller's buffer, one entry per dimension, so
		// getNumberDimensions() gives the length it needs.
		if (isInputTensor) {
			MLNatives.getInputShape(modelHandle, tensorIndex, sizes);
		} else {
			MLNatives.getOutputShape(modelHandle, tensorIndex, sizes);
		}
	}

	/**
	 * Returns whether the tensor is quantized or not.
	 *
	 * @return {@code true} if tensor is quantized, {@code false} otherwise.
	 */
	public boolean isQuantized() {
		boolean isQuantized;
		if (isInputTensor) {
			isQuantized = MLNatives.inputQuantized(modelHandle, tensorIndex);
		} else {
			isQuantized = MLNatives.outputQuantized(modelHandle, tensorIndex);
		}
		return isQuantized;
	}

}
