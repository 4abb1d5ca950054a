/*
 * Holds a fully connected network with one output and trains it one pattern at a time. forward and
 * GetAverageNetworkError go through activate, which masks and expands the inputs and feeds each
 * layer into the next. train runs activate and then walks the layers backwards, updating the
 * weights and the momentum memory in lastChanges. copyWeights and setWeights let a caller keep a
 * set of weights and restore it later.
 */
package com.norsavia.models.neuralnet;

import com.norsavia.common.Pattern;
import com.norsavia.common.PatternSet;
import com.norsavia.utils.Randomizer;

import java.io.Serializable;

/**
 * A feed-forward network with one output, on normalized values. A functional-link network type
 * first expands each input (sin/cos, exp or Chebyshev terms). Consulting is thread-safe; training
 * (by back-propagation with momentum) is for one thread at a time.
 */
public class NeuralNetwork implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int networkType;
	private final int hiddenActivation;
	private final int outputActivation;
	/** neurons per layer, expanded inputs first and the single output last */
	private final int[] layerSizes;
	/** weights[l][j * (layerSizes[l] + 1) + i]: from neuron i of layer l to neuron j of layer l+1; i == size is the bias */
	private double[][] weights;
	/**
	 * The previous update of each weight, for the momentum term; it is transient, so it is null
	 * after deserialization and train rebuilds it.
	 */
	private transient double[][] lastChanges;
	/** the inputs used (others read as 0); null: all */
	private boolean[] inputMask;
	/** the width of the output's normalization range; 0 (older networks): 1 */
	private double outputNormWidth;

	public NeuralNetwork(int numInputs, int networkType, int[] hiddenLayers, int hiddenActivation,
			int outputActivation) {
		this(numInputs, networkType, hiddenLayers, hiddenActivation, outputActivation, null, 1);
	}

	/**
	 * @param inputMask the inputs used (the others are read as 0), or null for all
	 * @param outputNormWidth the width of the output's normalization range (1 for 0 to 1)
	 */
	public NeuralNetwork(int numInputs, int networkType, int[] hiddenLayers, int hiddenActivation,
			int outputActivation, boolean[] inputMask, double outputNormWidth) {
		this.inputMask = inputMask;
		this.outputNormWidth = outputNormWidth;
		this.networkType = networkType;
		this.hiddenActivation = hiddenActivation;
		this.outputActivation = outputActivation;
		layerSizes = new int[hiddenLayers.length + 2];
		// Non-regular types expand each input into three terms, so for example 4 inputs give 12
		// neurons in the first layer.
		layerSizes[0] = numInputs * (networkType == NeuralNetModel.NETWORK_REGULAR ? 1 : 3);
		System.arraycopy(hiddenLayers, 0, layerSizes, 1, hiddenLayers.length);
		layerSizes[layerSizes.length - 1] = 1;
		weights = new double[layerSizes.length - 1][];
		for (int l = 0; l < weights.length; l++) {
			// One weight per input neuron plus the bias for every neuron of the next layer: 12
			// inputs into 5 hidden neurons need 13 * 5 = 65 weights.
			weights[l] = new double[(layerSizes[l] + 1) * layerSizes[l + 1]];
			// The initial range shrinks with the fan-in: with 12 inputs plus the bias, r = 1 /
			// sqrt(13), about 0.277.
			double r = 1.0 / Math.sqrt(layerSizes[l] + 1);
			for (int w = 0; w < weights[l].length; w++)
				weights[l][w] = Randomizer.getInstance().Uniform(-r, r);
		}
	}

	/**
	 * The network's output for normalized inputs.
	 */
	public double forward(double[] inputs) {
		double[][] act = activate(inputs);
		return act[act.length - 1][0];
	}

	/**
	 * One back-propagation step towards target for the inputs.
	 */
	void train(double[] inputs, double target, double learningRate, double momentum) {
		if (lastChanges == null) {
			lastChanges = new double[weights.length][];
			for (int l = 0; l < weights.length; l++)
				lastChanges[l] = new double[weights[l].length];
		}
		double[][] act = activate(inputs);
		int last = layerSizes.length - 1;
		// Output delta is the error times the activation's slope at the output value; for a
		// sigmoid output of 0.8 and a target of 1 it is 0.2 * 0.16 = 0.032.
		double[] delta = { (target - act[last][0]) * derivative(outputActivation, act[last][0]) };
		for (int l = last - 1; l >= 0; l--) {
			int in = layerSizes[l];
			double[] prevDelta = new double[in];
			for (int j = 0; j < delta.length; j++) {
				int base = j * (in + 1);
				for (int i = 0; i <= in; i++) {
					double a = i < in ? act[l][i] : 1.0;
					// The error sent back is summed with each weight before that weight's update
					// below; layer 0 holds the inputs, which need no delta.
					if (i < in && l > 0)
						prevDelta[i] += delta[j] * weights[l][base + i];
					// The bias uses a = 1, and a share of the last change is added: rate 0.05,
					// delta 0.2, a 0.5 and a last change of 0.01 with momentum 0.5 give 0.005 +
					// 0.005 = 0.01.
					double change = learningRate * delta[j] * a + momentum * lastChanges[l][base + i];
					weights[l][base + i] += change;
					lastChanges[l][base + i] = change;
				}
			}
			// The slope is applied only after every neuron of the upper layer has added its share.
			if (l > 0)
				for (int i = 0; i < in; i++)
					prevDelta[i] *= derivative(hiddenActivation, act[l][i]);
			delta = prevDelta;
		}
	}

	/**
	 * The mean absolute error of the network on the training patterns of the set (train) or on its
	 * test patterns (on all when it has none); in the output's units (outputRange: its max - min)
	 * when inOutputUnits, else normalized. The patterns hold normalized values; the network's
	 * output is compared with each pattern's first output.
	 */
	public double GetAverageNetworkError(PatternSet ps, double outputRange, boolean inOutputUnits, boolean train) {
		// When the set marks no test patterns, the test error falls back to all patterns instead
		// of to none.
		boolean anyTest = false;
		for (int p = 0; p < ps.getNumPatterns() && !anyTest; p++)
			anyTest = ps.isTestPattern(p);
		double sum = 0;
		int count = 0;
		for (int p = 0; p < ps.getNumPatterns(); p++) {
			// Train mode skips the test patterns; test mode skips the training patterns unless
			// there are no test patterns. An empty selection gives 0 below.
			if (!train && anyTest && !ps.isTestPattern(p) || train && ps.isTestPattern(p))
				continue;
			Pattern pattern = ps.getPattern(p);
			sum += Math.abs(forward(pattern.getInputs()) - pattern.getOutputs()[0]);
			count++;
		}
		double error = count > 0 ? sum / count : 0;
		// Scales the error back to output units: a normalized error of 0.02 with an output range
		// of 100 is 2 for a width of 1, and 1 for a width of 2.
		return inOutputUnits ? error * outputRange / (outputNormWidth > 0 ? outputNormWidth : 1) : error;
	}

	/**
	 * A deep copy, so later training does not alter the snapshot.
	 */
	double[][] copyWeights() {
		double[][] copy = new double[weights.length][];
		for (int l = 0; l < weights.length; l++)
			copy[l] = weights[l].clone();
		return copy;
	}

	/**
	 * Keeps the given arrays without copying them and drops the momentum memory, so the next step
	 * carries no momentum from the older weights.
	 */
	void setWeights(double[][] weights) {
		this.weights = weights;
		lastChanges = null;
	}

	private double[][] activate(double[] inputs) {
		double[][] act = new double[layerSizes.length][];
		boolean[] mask = inputMask;
		if (mask != null) {
			// The mask is applied to a copy, so the caller's array keeps its values.
			inputs = inputs.clone();
			for (int i = 0; i < Math.min(mask.length, inputs.length); i++)
				if (!mask[i])
					inputs[i] = 0;
		}
		act[0] = expand(inputs);
		// The weights field is read once here, so a setWeights during a consult cannot mix layers
		// from two weight sets.
		double[][] w = weights;
		for (int l = 0; l < w.length; l++) {
			int in = layerSizes[l];
			int activation = l == w.length - 1 ? outputActivation : hiddenActivation;
			act[l + 1] = new double[layerSizes[l + 1]];
			for (int j = 0; j < act[l + 1].length; j++) {
				int base = j * (in + 1);
				double sum = w[l][base + in];
				for (int i = 0; i < in; i++)
					sum += w[l][base + i] * act[l][i];
				act[l + 1][j] = activation(activation, sum);
			}
		}
		return act;
	}

	private double[] expand(double[] x) {
		if (networkType == NeuralNetModel.NETWORK_REGULAR)
			return x;
		double[] e = new double[x.length * 3];
		for (int i = 0; i < x.length; i++) {
			e[3 * i] = x[i];
			switch (networkType) {
			case NeuralNetModel.NETWORK_TRIGONOMETRIC:
				e[3 * i + 1] = Math.sin(Math.PI * x[i]);
				e[3 * i + 2] = Math.cos(Math.PI * x[i]);
				break;
			case NeuralNetModel.NETWORK_EXPONENTIAL:
				e[3 * i + 1] = Math.exp(x[i]);
				e[3 * i + 2] = Math.exp(-x[i]);
				break;
			default:
				// Otherwise the Chebyshev terms 2x^2 - 1 and 4x^3 - 3x are used; for x = 0.5 they
				// are -0.5 and -1.
				e[3 * i + 1] = 2 * x[i] * x[i] - 1;
				e[3 * i + 2] = 4 * x[i] * x[i] * x[i] - 3 * x[i];
			}
		}
		return e;
	}

	private static double activation(int type, double x) {
		switch (type) {
		case NeuralNetModel.ACTIVATION_TANH:
			return Math.tanh(x);
		case NeuralNetModel.ACTIVATION_SIGMOID:
			return 1.0 / (1.0 + Math.exp(-x));
		default:
			return x;
		}
	}

	/**
	 * The slope of the activation, from its output y.
	 */
	private static double derivative(int type, double y) {
		switch (type) {
		case NeuralNetModel.ACTIVATION_TANH:
			return 1 - y * y;
		case NeuralNetModel.ACTIVATION_SIGMOID:
			return y * (1 - y);
		default:
			return 1;
		}
	}
}
