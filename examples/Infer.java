import ej.microai.InputTensor;
import ej.microai.MLInferenceEngine;
import ej.microai.OutputTensor;
import ej.microai.Tensor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a TensorFlow Lite model once on the given values and prints its first output. After the build:
 * {@code java -Djava.library.path=target -cp target/classes examples/Infer.java MODEL.tflite V1 V2 ...}
 */
public class Infer {

	/**
	 * Loads the model, fills input tensor 0 with the values, runs and prints output tensor 0.
	 *
	 * @param args
	 *            the model file, then the input values.
	 * @throws IOException
	 *             if the model file can't be read.
	 */
	public static void main(String[] args) throws IOException {
		// Loaded before any engine is built, since the tensors call into native code.
		System.loadLibrary("microai");
		try (InputStream model = new FileInputStream(args[0]); MLInferenceEngine engine = new MLInferenceEngine(model)) {
			InputTensor input = engine.getInputTensor(0);
			Tensor.QuantizationParameters inputParams = input.getQuantizationParams();
			float[] values = new float[args.length - 1];
			byte[] quantized = new byte[values.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = Float.parseFloat(args[i + 1]);
				// Computed for every value but sent only to a quantized tensor. With scale 0.5 and
				// zero point 10, 1 gives 12. The byte cast keeps the low 8 bits, so 100 gives 210,
				// stored as -46.
				quantized[i] = (byte) Math.round(values[i] / inputParams.getScale() + inputParams.getZeroPoint());
			}
			if (input.isQuantized()) {
				input.setInputData(quantized);
			} else {
				input.setInputData(values);
			}
			System.out.println("status: " + engine.run());

			OutputTensor output = engine.getOutputTensor(0);
			Tensor.QuantizationParameters outputParams = output.getQuantizationParams();
			float[] results = new float[output.getNumberElements()];
			if (output.isQuantized()) {
				byte[] data = new byte[results.length];
				output.getOutputData(data);
				for (int i = 0; i < data.length; i++) {
					// Java bytes are signed, so a uint8 200 reads as -56 until masked.
					int value = output.getDataType() == Tensor.DataType.UINT8 ? data[i] & 0xFF : data[i];
					results[i] = (value - outputParams.getZeroPoint()) * outputParams.getScale();
				}
			} else {
				output.getOutputData(results);
			}
			for (float result : results) {
				System.out.println(result);
			}
		}
	}

}
