/*
 * Shows a live heat map: the panel subscribes to five named variables on the heat map's update
 * thread, keeps the latest value of each in fields, and rebuilds a heat map model whenever an
 * update leaves all of them present. A centred loading label fills the panel until the first
 * complete set arrives, when it is swapped for a HeatMapPanel. In dataUpdated the model is built
 * on the calling thread, while every change to Swing components is posted to the event thread.
 * close ends the subscription.
 */
package com.norsavia.components.heatmap;

import com.norsavia.components.heatmap.bicubic.BicubicInterpolationHeatMapModel;
import com.norsavia.components.heatmap.bicubic.HeatMapModel;
import com.norsavia.components.heatmap.bicubic.HeatMapPanel;
import com.norsavia.components.heatmap.bilinear.BilinearInterpolationHeatMapModel;
import com.norsavia.design.runtime.ILiveDataSubscriber;
import com.norsavia.design.runtime.LiveDataSubscriptionInfo;
import com.norsavia.design.runtime.LiveDataSubscriptionManager;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class HeatMapRuntimeViewPanel extends RuntimeViewPanel implements ILiveDataSubscriber {
	HeatMap heatMap;
	transient LiveDataSubscriptionManager liveDataSubscriptionManager;
	String xVariable;
	String yVariable;
	String heatVariable;
	String heatMinVariable;
	String heatMaxVariable;
	/**
	 * Latest values received; an update may carry only some variables, so values persist across
	 * calls and are combined with newer ones.
	 */
	double[] xGridValue;
	double[] yGridValue;
	double[][] heatMatrixValue;

	public HeatMapRuntimeViewPanel(HeatMap heatMap) {
		this.heatMap = heatMap;
		// initComponents runs before subscribing so the loading label is in place before any
		// update can arrive.
		initComponents();
		liveDataSubscriptionManager = LiveDataSubscriptionManager.getInstance(heatMap.getDesign().getSaveFile());
		LiveDataSubscriptionInfo[] subInfos = new LiveDataSubscriptionInfo[1];
		xVariable = heatMap.getBicubicConfig().getXVector();
		yVariable = heatMap.getBicubicConfig().getYVector();
		heatVariable = heatMap.getBicubicConfig().getHeatMatrix();
		heatMinVariable = heatMap.getBicubicConfig().getHeatMin();
		heatMaxVariable = heatMap.getBicubicConfig().getHeatMax();
		// A single subscription on the heat map's update thread lists all five variable names read
		// from the bicubic config.
		subInfos[0]=new LiveDataSubscriptionInfo(heatMap.getUpdateThread(), new String[] { xVariable, yVariable,heatVariable, heatMinVariable, heatMaxVariable });
		liveDataSubscriptionManager.subscribe(subInfos, this);
	}
	

	@Override
	public void close() {
		liveDataSubscriptionManager.unsubscribe(this);
		super.close();
	}
	/**
	 * NaN marks a limit not yet received; rendering waits until both are real numbers.
	 */
	double heatMin = Double.NaN;
	double heatMax = Double.NaN;
	HeatMapPanel heatmapPanel;
	transient HeatMapModel heatmapModel;
	boolean loading = true;
	@Override
	public void dataUpdated(String threadName, ILiveData[] updates) {
		for (ILiveData data : updates) {
			// Names match case-insensitively; type 3 values are read as double[], type 5 as
			// double[][] and type 1 as a double, and updates with other types or names are
			// ignored.
			if (data.getVariableType()==3) {
				if (data.getVariableName().equalsIgnoreCase(xVariable)) {
					xGridValue = (double[]) data.getValue();
				} else if (data.getVariableName().equalsIgnoreCase(yVariable)) {
					yGridValue = (double[]) data.getValue();
				}
			}else if (data.getVariableType()==5) {
				if (data.getVariableName().equalsIgnoreCase(heatVariable)) {
					heatMatrixValue = (double[][]) data.getValue();
				}
			} else if (data.getVariableType()==1) {
				if (data.getVariableName().equalsIgnoreCase(heatMinVariable)) {
					heatMin = (double) data.getValue();
				} else if (data.getVariableName().equalsIgnoreCase(heatMaxVariable)) {
					heatMax = (double) data.getValue();
				}
			}
		}
		// Nothing is drawn until both limits, a non-empty x grid, a non-empty y grid and at least
		// one matrix row have arrived.
		if (!Double.isNaN(heatMin) && !Double.isNaN(heatMax) && xGridValue!=null && xGridValue.length>0 && yGridValue!=null && yGridValue.length>0 && heatMatrixValue!=null && heatMatrixValue.length>0) {
			// The loading label is removed and the panel added only once; the loading flag and
			// null check keep later updates from adding a second panel.
			SwingUtilities.invokeLater(()->{
			if (loading) {
				remove(loadingLabel);
				loading=false;
			}
			if (heatmapPanel==null) {
				heatmapPanel = new HeatMapPanel();
				add(heatmapPanel,BorderLayout.CENTER);
				this.revalidate();
			}
			});
			// type 1 selects bicubic interpolation, anything else bilinear
			if (heatMap.getHeatmapType()==1) {
				heatmapModel = new BicubicInterpolationHeatMapModel(xGridValue, yGridValue,heatMatrixValue, heatMin, heatMax, 
						heatMap.getColorMap(), heatMap.getHeatPixelSize(), heatMap.getTitle(),
						heatMap.getXAxisLabel(),
						heatMap.getYAxisLabel(), heatMap.isFlipXAxis(), heatMap.isFlipYAxis());
			}else {
				heatmapModel = new BilinearInterpolationHeatMapModel(xGridValue, yGridValue,heatMatrixValue, heatMin, heatMax, 
						heatMap.getColorMap(), heatMap.getHeatPixelSize(), heatMap.getTitle(),
						heatMap.getXAxisLabel(),
						heatMap.getYAxisLabel(), heatMap.isFlipXAxis(), heatMap.isFlipYAxis());
			}
		
			// The model is captured in a local so the posted task sets this model even if a later
			// update replaces heatmapModel first; invokeLater keeps order, so this task runs after
			// the one posted above and heatmapPanel already exists.
			final HeatMapModel model = heatmapModel;
			// The model and the repaint are posted to the Swing event thread.
			SwingUtilities.invokeLater(()->{
				heatmapPanel.setModel(model);
				repaint();
			});
		}
	}
	private void initComponents() {
		loadingLabel = new JLabel();

		//======== this ========
		setLayout(new BorderLayout());

		//---- loadingLabel ----
		loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		loadingLabel.setText("Loading...");
		loadingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		add(loadingLabel, BorderLayout.CENTER);
	}
	private JLabel loadingLabel;
}
