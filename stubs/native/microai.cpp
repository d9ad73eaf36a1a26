// Stand-in for the device runtime's C implementation of ej.microai.MLNatives: a JNI library that hands the work to
// ArmNN's TensorFlow Lite parser on its CpuRef backend. Handles are small positive ints standing for entries in the
// tables below; 0 is never a handle.
#include <jni.h>

#include <armnn/ArmNN.hpp>
#include <armnnTfLiteParser/ITfLiteParser.hpp>

#include <algorithm>
#include <cstring>
#include <map>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

typedef std::vector<uint8_t> Bytes;

// A loaded model: its network in the runtime, and its input and output tensors with a buffer each.
struct Model {
	armnn::NetworkId id;
	std::vector<armnn::BindingPointInfo> inputs, outputs;
	std::vector<Bytes> inputData, outputData;
};

// Thrown for a handle that is not loaded: becomes an IllegalStateException.
struct BadHandle : std::runtime_error {
	BadHandle() : std::runtime_error("handle not loaded") {}
};

// Thrown when a Java exception is already pending.
struct JavaPending {};

std::map<int, Bytes> buffers;
std::map<int, Model> models;
int lastHandle = 0;

armnn::IRuntime& runtime() {
	static armnn::IRuntimePtr runtime = armnn::IRuntime::Create(armnn::IRuntime::CreationOptions());
	return *runtime;
}

template <typename T> T& lookUp(std::map<int, T>& table, int handle) {
	auto entry = table.find(handle);
	if (entry == table.end()) {
		throw BadHandle();
	}
	return entry->second;
}

// Runs the body, turning a C++ exception into a Java one.
template <typename R, typename F> R guard(JNIEnv* env, F body) {
	const char* type = "java/lang/IllegalArgumentException";
	std::string reason;
	try {
		return body();
	} catch (const JavaPending&) {
		return R();
	} catch (const BadHandle& e) {
		type = "java/lang/IllegalStateException";
		reason = e.what();
	} catch (const std::exception& e) {
		reason = e.what();
	}
	env->ThrowNew(env->FindClass(type), reason.c_str());
	return R();
}

// Parses a TensorFlow Lite model and loads it for CpuRef; returns its handle.
int load(const Bytes& model) {
	armnnTfLiteParser::ITfLiteParserPtr parser = armnnTfLiteParser::ITfLiteParser::Create();
	armnn::INetworkPtr network = parser->CreateNetworkFromBinary(model);
	armnn::IOptimizedNetworkPtr optimized = armnn::Optimize(*network, { armnn::Compute::CpuRef },
			runtime().GetDeviceSpec());
	if (!optimized) {
		throw std::runtime_error("model can't be optimized for CpuRef");
	}
	Model m;
	std::string error;
	if (runtime().LoadNetwork(m.id, std::move(optimized), error) != armnn::Status::Success) {
		throw std::runtime_error(error);
	}
	for (const std::string& name : parser->GetSubgraphInputTensorNames(0)) {
		m.inputs.push_back(parser->GetNetworkInputBindingInfo(0, name));
		m.inputData.push_back(Bytes(m.inputs.back().second.GetNumBytes()));
	}
	for (const std::string& name : parser->GetSubgraphOutputTensorNames(0)) {
		m.outputs.push_back(parser->GetNetworkOutputBindingInfo(0, name));
		m.outputData.push_back(Bytes(m.outputs.back().second.GetNumBytes()));
	}
	models[++lastHandle] = m;
	return lastHandle;
}

const armnn::TensorInfo& info(int handle, int index, bool input) {
	Model& m = lookUp(models, handle);
	return (input ? m.inputs : m.outputs).at(index).second;
}

// Copies as many bytes as the smaller of the tensor's buffer and the Java array holds, one way or the other.
void copy(JNIEnv* env, int handle, int index, bool input, jarray array, size_t elementSize) {
	Model& m = lookUp(models, handle);
	Bytes& buffer = (input ? m.inputData : m.outputData).at(index);
	size_t length = std::min(buffer.size(), env->GetArrayLength(array) * elementSize);
	void* elements = env->GetPrimitiveArrayCritical(array, nullptr);
	if (input) {
		memcpy(buffer.data(), elements, length);
	} else {
		memcpy(elements, buffer.data(), length);
	}
	env->ReleasePrimitiveArrayCritical(array, elements, input ? JNI_ABORT : 0);
}

int dataType(armnn::DataType type) {
	switch (type) {
	case armnn::DataType::Float32:
		return 3;
	case armnn::DataType::QAsymmU8:
		return 2;
	case armnn::DataType::QAsymmS8:
	case armnn::DataType::QSymmS8:
		return 1;
	case armnn::DataType::Signed32:
		return 4;
	default:
		return 0;
	}
}

// JNI type codes of the natives' parameter and return types.
template <typename T> const char* code();
template <> const char* code<void>() { return "V"; }
template <> const char* code<jboolean>() { return "Z"; }
template <> const char* code<jint>() { return "I"; }
template <> const char* code<jfloat>() { return "F"; }
template <> const char* code<jbyteArray>() { return "[B"; }
template <> const char* code<jintArray>() { return "[I"; }
template <> const char* code<jfloatArray>() { return "[F"; }

// Every native below, with its name and JNI signature, for JNI_OnLoad to register.
struct Registration {
	std::string name, signature;
	void* function;
};

std::vector<Registration>& registrations() {
	static std::vector<Registration> registrations;
	return registrations;
}

template <typename R, typename... A> bool enroll(const char* name, R (*function)(JNIEnv*, jclass, A...)) {
	std::string signature = "(";
	for (const char* c : { "", code<A>()... }) {
		signature += c;
	}
	registrations().push_back({ name, signature + ")" + code<R>(), (void*) function });
	return true;
}

} // namespace

#define NATIVE(type, name, ...) \
	extern "C" JNIEXPORT type JNICALL Java_ej_microai_MLNatives_##name(JNIEnv* env, jclass natives, __VA_ARGS__); \
	static bool name##Enrolled = enroll(#name, Java_ej_microai_MLNatives_##name); \
	extern "C" JNIEXPORT type JNICALL Java_ej_microai_MLNatives_##name(JNIEnv* env, jclass natives, __VA_ARGS__)

// The host may load this library from another class loader than MLNatives' own (the single-file example's launcher
// does): binds the natives to MLNatives here, so that they are found whichever loader loaded the library.
extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
	JNIEnv* env;
	vm->GetEnv((void**) &env, JNI_VERSION_1_6);
	jclass natives = env->FindClass("ej/microai/MLNatives");
	if (natives == nullptr) {
		env->ExceptionClear();
		return JNI_VERSION_1_6;
	}
	std::vector<JNINativeMethod> methods;
	for (Registration& r : registrations()) {
		methods.push_back({ (char*) r.name.c_str(), (char*) r.signature.c_str(), r.function });
	}
	env->RegisterNatives(natives, methods.data(), methods.size());
	return JNI_VERSION_1_6;
}

// The input and the output native of one property of a tensor's armnn::TensorInfo t.
#define TENSOR_NATIVES(type, inputName, outputName, value) \
	NATIVE(type, inputName, jint handle, jint index) { \
		return guard<type>(env, [&] { const armnn::TensorInfo& t = info(handle, index, true); return (type) (value); }); \
	} \
	NATIVE(type, outputName, jint handle, jint index) { \
		return guard<type>(env, [&] { const armnn::TensorInfo& t = info(handle, index, false); return (type) (value); }); \
	}

NATIVE(jint, initModelFromResource, jbyteArray cPath) {
	return guard<jint>(env, [&] {
		Bytes path(env->GetArrayLength(cPath));
		env->GetByteArrayRegion(cPath, 0, path.size(), (jbyte*) path.data());
		std::string name((const char*) path.data(), strnlen((const char*) path.data(), path.size()));
		jobject stream = env->CallObjectMethod(natives,
				env->GetMethodID(env->GetObjectClass(natives), "getResourceAsStream",
						"(Ljava/lang/String;)Ljava/io/InputStream;"),
				env->NewStringUTF(name.c_str()));
		if (stream == nullptr) {
			throw std::runtime_error("resource not found: " + name);
		}
		jclass streamClass = env->GetObjectClass(stream);
		jmethodID read = env->GetMethodID(streamClass, "read", "([B)I");
		jbyteArray chunk = env->NewByteArray(4096);
		Bytes model;
		jint count;
		while ((count = env->CallIntMethod(stream, read, chunk)) != -1 && !env->ExceptionCheck()) {
			model.resize(model.size() + count);
			env->GetByteArrayRegion(chunk, 0, count, (jbyte*) model.data() + model.size() - count);
		}
		if (!env->ExceptionCheck()) {
			env->CallVoidMethod(stream, env->GetMethodID(streamClass, "close", "()V"));
		}
		if (env->ExceptionCheck()) {
			throw JavaPending();
		}
		return load(model);
	});
}

NATIVE(jint, allocateModel, jint modelSize) {
	return guard<jint>(env, [&] {
		buffers[++lastHandle] = Bytes(modelSize);
		return lastHandle;
	});
}

NATIVE(void, freeModel, jint modelBuffer) {
	buffers.erase(modelBuffer);
}

NATIVE(void, loadModelChunk, jbyteArray modelData, jint modelBuffer, jint offset, jint length) {
	guard<int>(env, [&] {
		Bytes& buffer = lookUp(buffers, modelBuffer);
		if (offset < 0 || length < 0 || (size_t) offset + length > buffer.size()) {
			throw std::out_of_range("chunk past the end of the model buffer");
		}
		env->GetByteArrayRegion(modelData, 0, length, (jbyte*) buffer.data() + offset);
		return 0;
	});
}

NATIVE(jint, initModelFromBuffer, jint modelBuffer, jint modelSize) {
	return guard<jint>(env, [&] {
		Bytes& buffer = lookUp(buffers, modelBuffer);
		return load(Bytes(buffer.begin(), buffer.begin() + std::min<size_t>(modelSize, buffer.size())));
	});
}

NATIVE(jint, reset, jint modelHandle) {
	return guard<jint>(env, [&] {
		Model& m = lookUp(models, modelHandle);
		for (std::vector<Bytes>* data : { &m.inputData, &m.outputData }) {
			for (Bytes& buffer : *data) {
				std::fill(buffer.begin(), buffer.end(), 0);
			}
		}
		return 0;
	});
}

NATIVE(jint, run, jint modelHandle) {
	return guard<jint>(env, [&] {
		Model& m = lookUp(models, modelHandle);
		armnn::InputTensors inputs;
		for (size_t i = 0; i < m.inputs.size(); i++) {
			inputs.push_back({ m.inputs[i].first, armnn::ConstTensor(m.inputs[i].second, m.inputData[i].data()) });
		}
		armnn::OutputTensors outputs;
		for (size_t i = 0; i < m.outputs.size(); i++) {
			outputs.push_back({ m.outputs[i].first, armnn::Tensor(m.outputs[i].second, m.outputData[i].data()) });
		}
		try {
			return runtime().EnqueueWorkload(m.id, inputs, outputs) == armnn::Status::Success ? 0 : 1;
		} catch (const armnn::Exception&) {
			return 1;
		}
	});
}

NATIVE(void, clean, jint modelHandle) {
	guard<int>(env, [&] {
		runtime().UnloadNetwork(lookUp(models, modelHandle).id);
		models.erase(modelHandle);
		return 0;
	});
}

NATIVE(jint, getInputTensorCount, jint modelHandle) {
	return guard<jint>(env, [&] { return (jint) lookUp(models, modelHandle).inputs.size(); });
}

NATIVE(jint, getOutputTensorCount, jint modelHandle) {
	return guard<jint>(env, [&] { return (jint) lookUp(models, modelHandle).outputs.size(); });
}

TENSOR_NATIVES(jboolean, inputQuantized, outputQuantized, t.IsQuantized())
TENSOR_NATIVES(jint, getInputDataType, getOutputDataType, dataType(t.GetDataType()))
TENSOR_NATIVES(jfloat, getInputScale, getOutputScale, t.GetQuantizationScale())
TENSOR_NATIVES(jint, getInputZeroPoint, getOutputZeroPoint, t.GetQuantizationOffset())
TENSOR_NATIVES(jint, getInputNumBytes, getOutputNumBytes, t.GetNumBytes())
TENSOR_NATIVES(jint, getInputNumElements, getOutputNumElements, t.GetNumElements())
TENSOR_NATIVES(jint, getInputNumDimensions, getOutputNumDimensions, t.GetNumDimensions())

// The shape natives fill the given int[] with the dimensions, as many as it holds.
#define SHAPE_NATIVE(name, input) \
	NATIVE(void, name, jint handle, jint index, jintArray sizes) { \
		guard<int>(env, [&] { \
			const armnn::TensorInfo& t = info(handle, index, input); \
			for (jsize d = 0; d < std::min<jsize>(t.GetNumDimensions(), env->GetArrayLength(sizes)); d++) { \
				jint size = t.GetShape()[d]; \
				env->SetIntArrayRegion(sizes, d, 1, &size); \
			} \
			return 0; \
		}); \
	}
SHAPE_NATIVE(getInputShape, true)
SHAPE_NATIVE(getOutputShape, false)

// The data natives copy the raw elements of a Java array into an input buffer, or an output buffer into one.
#define DATA_NATIVE(name, input, arrayType, elementType) \
	NATIVE(void, name, jint handle, jint index, arrayType data) { \
		guard<int>(env, [&] { copy(env, handle, index, input, data, sizeof(elementType)); return 0; }); \
	}
DATA_NATIVE(setInputDataAsByteArray, true, jbyteArray, jbyte)
DATA_NATIVE(setInputDataAsIntArray, true, jintArray, jint)
DATA_NATIVE(setInputDataAsFloatArray, true, jfloatArray, jfloat)
DATA_NATIVE(getOutputDataAsByteArray, false, jbyteArray, jbyte)
DATA_NATIVE(getOutputDataAsIntegerArray, false, jintArray, jint)
DATA_NATIVE(getOutputDataAsFloatArray, false, jfloatArray, jfloat)
