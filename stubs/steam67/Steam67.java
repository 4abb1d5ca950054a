/*
 * Steam67: a stand-in for the steam67 steam-table program that the SteamCalc component runs as
 * <bin>/steam67, which cannot be had. It is not part of the build: the script steam67 beside this
 * file runs it (java, with the IF97 library com.hummeling:if97 on the class path), and the script
 * is what goes into the platform's bin directory.
 *
 *     steam67 [-t F] [-p psia] [-v cuft/lbm] [-l btu/lbm] [-r btu/lbm/R]
 *
 * Given any two of temperature, pressure, specific volume, enthalpy and entropy (imperial units),
 * it finds the state of water or steam and prints, one name=value a line: temperature, pressure,
 * specific_volume, enthalpy, entropy, quality (%: 0 for liquid, 100 for steam), and where they
 * exist saturation_temperature, saturation_pressure, degrees_superheat, degrees_subcooling,
 * viscosity (lbf*s/ft^2) and critical_velocity (the speed of sound, ft/s). It computes with the
 * IAPWS-IF97 formulation, not the 1967 tables the name suggests, so values may differ from the
 * original program's in the last digits. A state it cannot find is reported on standard error
 * with exit status 1 and nothing on standard output.
 */

import com.hummeling.if97.IF97;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

public class Steam67 {
	private static final IF97 STEAM = new IF97(IF97.UnitSystem.IMPERIAL);
	private static final IF97 SI = new IF97(IF97.UnitSystem.SI);
	/** Range of the search: psia, and BTU/lbm at a pressure. */
	private static final double P_MIN = 0.1, P_MAX = 14500;
	private static final double T_MIN = 32.02, T_MAX = 1472;
	/** Critical pressure (psia) and temperature (F). */
	private static final double P_CRIT = 3200.1, T_CRIT = 705.1;
	private static final double PA_S_TO_LBF_S_FT2 = 0.020885434;

	public static void main(String[] args) {
		Map<Character, Double> in = new LinkedHashMap<>();
		try {
			for (int i = 0; i < args.length; i += 2) {
				if (args[i].length() != 2 || args[i].charAt(0) != '-' || "tpvlr".indexOf(args[i].charAt(1)) < 0 || i + 1 >= args.length)
					throw new IllegalArgumentException("usage: steam67 [-t F] [-p psia] [-v cuft/lbm] [-l btu/lbm] [-r btu/lbm/R]");
				in.put(args[i].charAt(1), Double.parseDouble(args[i + 1]));
			}
			if (in.size() < 2)
				throw new IllegalArgumentException("give at least two of -t -p -v -l -r");
			double[] state = state(in);
			print(state[0], state[1], state.length > 2 ? state[2] : Double.NaN);
		} catch (Exception ex) {
			System.err.println("steam67: " + ex.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Pressure and enthalpy of the state given by the first two inputs it can use, and its
	 * temperature where that is found on the way.
	 */
	private static double[] state(Map<Character, Double> in) throws Exception {
		Double t = in.get('t'), p = in.get('p'), v = in.get('v'), h = in.get('l'), s = in.get('r');
		if (p != null) {
			if (h != null)
				return new double[] { p, h };
			if (t != null)
				return ph(p, t);
			if (s != null)
				return new double[] { p, STEAM.specificEnthalpyPS(p, s) };
			final double pressure = p;
			// the volume rises with the enthalpy at a given pressure
			return new double[] { p, solve(x -> STEAM.specificVolumePH(pressure, x), v,
					STEAM.specificEnthalpyPT(p, T_MIN), STEAM.specificEnthalpyPT(p, T_MAX)) };
		}
		if (h != null && s != null)
			return new double[] { STEAM.pressureHS(h, s), h };
		if (t != null) {
			char kind = h != null ? 'l' : s != null ? 'r' : 'v';
			return stateAtTemperature(t, kind, in.get(kind));
		}
		// volume with enthalpy or entropy: the volume falls as the pressure rises
		double pressure = h != null ? solveLog(x -> STEAM.specificVolumePH(x, h), v)
				: solveLog(x -> STEAM.specificVolumePS(x, s), v);
		return new double[] { pressure, h != null ? h : STEAM.specificEnthalpyPS(pressure, s) };
	}

	/**
	 * The state at temperature t with enthalpy, entropy or volume x: a wet state when x lies
	 * between the saturated liquid's and steam's, otherwise the pressure at which x is reached.
	 */
	private static double[] stateAtTemperature(double t, char kind, double x) throws Exception {
		DoubleUnaryOperator atPressure = p -> {
			try {
				return kind == 'l' ? STEAM.specificEnthalpyPT(p, t)
						: kind == 'r' ? STEAM.specificEntropyPT(p, t) : STEAM.specificVolumePT(p, t);
			} catch (Exception ex) {
				throw new IllegalArgumentException(ex.getMessage(), ex);
			}
		};
		if (t >= T_CRIT)
			return ph(solveLog(atPressure, x), t);
		double pSat = STEAM.saturationPressureT(t);
		double liquid = kind == 'l' ? STEAM.specificEnthalpySaturatedLiquidT(t)
				: kind == 'r' ? STEAM.specificEntropySaturatedLiquidT(t) : STEAM.specificVolumeSaturatedLiquidT(t);
		double vapour = kind == 'l' ? STEAM.specificEnthalpySaturatedVapourT(t)
				: kind == 'r' ? STEAM.specificEntropySaturatedVapourT(t) : STEAM.specificVolumeSaturatedVapourT(t);
		if (x >= Math.min(liquid, vapour) && x <= Math.max(liquid, vapour)) {
			double fraction = (x - liquid) / (vapour - liquid);
			return new double[] { pSat, STEAM.specificEnthalpyTX(t, fraction) };
		}
		boolean steam = x > vapour;
		double p = solveLog(atPressure, x, steam ? P_MIN : pSat * 1.0001, steam ? pSat * 0.9999 : P_MAX);
		return ph(p, t);
	}

	private static double[] ph(double p, double t) throws Exception {
		return new double[] { p, STEAM.specificEnthalpyPT(p, t), t };
	}

	/** The x in [low, high] at which the rising f reaches target, by bisection. */
	private static double solve(DoubleUnaryOperator f, double target, double low, double high) {
		for (int i = 0; i < 200 && high - low > 1e-10 * Math.abs(high); i++) {
			double mid = (low + high) / 2;
			if (f.applyAsDouble(mid) < target)
				low = mid;
			else
				high = mid;
		}
		return (low + high) / 2;
	}

	private static double solveLog(DoubleUnaryOperator falling, double target) {
		return solveLog(falling, target, P_MIN, P_MAX);
	}

	/** The pressure in [low, high] at which the falling f reaches target, bisecting its logarithm. */
	private static double solveLog(DoubleUnaryOperator falling, double target, double low, double high) {
		double lnP = solve(x -> -falling.applyAsDouble(Math.exp(x)), -target, Math.log(low), Math.log(high));
		double p = Math.exp(lnP);
		double found = falling.applyAsDouble(p);
		if (Math.abs(found - target) > 1e-6 * Math.max(1, Math.abs(target)))
			throw new IllegalArgumentException("no state with that value between " + low + " and " + high + " psia");
		return p;
	}

	/** Prints the state; a known temperature t (not NaN) is a single-phase state's own. */
	private static void print(double p, double h, double t) throws Exception {
		Map<String, Double> out = new LinkedHashMap<>();
		boolean known = !Double.isNaN(t);
		if (!known)
			t = STEAM.temperaturePH(p, h);
		out.put("temperature", t);
		out.put("pressure", p);
		out.put("specific_volume", known ? STEAM.specificVolumePT(p, t) : STEAM.specificVolumePH(p, h));
		out.put("enthalpy", h);
		out.put("entropy", known ? STEAM.specificEntropyPT(p, t) : STEAM.specificEntropyPH(p, h));
		boolean wet = false;
		if (p < P_CRIT) {
			double tSat = STEAM.saturationTemperatureP(p);
			double hf = STEAM.specificEnthalpySaturatedLiquidP(p), hg = STEAM.specificEnthalpySaturatedVapourP(p);
			wet = h > hf && h < hg;
			out.put("quality", h <= hf ? 0 : h >= hg ? 100 : 100 * (h - hf) / (hg - hf));
			out.put("saturation_temperature", tSat);
			out.put("degrees_superheat", Math.max(0, t - tSat));
			out.put("degrees_subcooling", Math.max(0, tSat - t));
		} else {
			out.put("quality", 100.0);
		}
		if (t < T_CRIT)
			out.put("saturation_pressure", STEAM.saturationPressureT(t));
		if (!wet) {
			// the SI instance takes Pa and J/kg and gives Pa*s
			out.put("viscosity", SI.dynamicViscosityPH(p * 6894.757, h * 2326.0) * PA_S_TO_LBF_S_FT2);
			out.put("critical_velocity", STEAM.speedOfSoundPH(p, h));
		}
		for (Map.Entry<String, Double> entry : out.entrySet())
			System.out.println(entry.getKey() + "=" + String.format(Locale.ROOT, "%.6g", entry.getValue()));
	}
}
