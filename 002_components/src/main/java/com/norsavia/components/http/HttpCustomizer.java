/*
 * Swing editing panel for an Http bean: it shows the HTTP method, URL, credentials, query
 * parameters, request body and response variables, loads them from the bean in
 * initializeCustomizer and writes them back in commitChanges. The constructor builds the widgets
 * through initComponents and then binds an ExcelAdapter to each table. initializeCustomizer must
 * run before the Add and Remove handlers, because it creates the two table models they call. The
 * method combo's listener enables or disables the Request Content tab, and both variable buttons
 * open a DesignVariableChooser and append the chosen variable as a handlebar reference.
 */
package com.norsavia.components.http;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import javax.swing.JOptionPane;

/**
 * Extends GAppBeanCustomizer, whose bean field holds the component being edited; this class casts
 * it to Http in both initializeCustomizer and commitChanges.
 */
public class HttpCustomizer extends GAppBeanCustomizer {

	/**
	 * Each adapter is built in the constructor from one of the two tables, once initComponents has
	 * created those table objects.
	 */
	ExcelAdapter queryExcelAdapter;
	ExcelAdapter responseExcelAdapter;
	/**
	 * Null until initializeCustomizer wraps the bean's query parameters in it;
	 * addQueryParamButtonActionPerformed, removeQueryParamButtonActionPerformed and commitChanges
	 * all dereference it, so they depend on that method having run.
	 */
	private QueryParamTableModel queryTableModel;
	/**
	 * Created in initializeCustomizer from the bean and its response variables; the
	 * response-variable Add and Remove handlers and commitChanges read it, so they need that
	 * method to have run as well.
	 */
	private ResponseVariableTableModel responseTableModel;
	private javax.swing.JButton addQueryParamButton;
	private javax.swing.JButton addResponseVarButton;
	/**
	 * Item positions double as the stored method code: GET 0, POST 1, PUT 2, DELETE 3, written by
	 * commitChanges and read back by initializeCustomizer.
	 */
	private javax.swing.JComboBox<String> httpTypeCB;
	private javax.swing.JButton insertPostVariableButton;
	private javax.swing.JComboBox<String> contentTypeCB;
	private javax.swing.JComboBox<String> responseTypeCB;
	private javax.swing.JLabel httpMethodLabel;
	private javax.swing.JLabel urlLabel;
	private javax.swing.JLabel usernameLabel;
	private javax.swing.JLabel passwordLabel;
	private javax.swing.JLabel contentTypeLabel;
	private javax.swing.JLabel responseTypeLabel;
	private javax.swing.JLabel jsonNoteLabel;
	private javax.swing.JPanel urlParamsPanel;
	private javax.swing.JPanel requestContentPanel;
	private javax.swing.JPanel responseDataPanel;
	private javax.swing.JScrollPane queryParamScrollPane;
	private javax.swing.JScrollPane postContentScrollPane;
	private javax.swing.JScrollPane responseVariablesScrollPane;
	/**
	 * Its text is trimmed in commitChanges before it reaches the bean, so spaces at either end of
	 * a password are dropped.
	 */
	private javax.swing.JPasswordField passTF;
	private javax.swing.JTextArea postContentTA;
	private javax.swing.JTable queryParamTable;
	private javax.swing.JButton removeQueryParamButton;
	private javax.swing.JButton removeResponseVarButton;
	private javax.swing.JTable responseVariablesTable;
	/**
	 * Tabs are added in the order URL Parameters, Request Content, Response Data, giving them
	 * indices 0, 1 and 2.
	 */
	private javax.swing.JTabbedPane tabbedPane;
	private javax.swing.JButton urlBrowseB;
	private javax.swing.JTextField urlTF;
	private javax.swing.JTextField userTF;

	
	/**
	 * Creates new form HttpCustomizer
	 */
	public HttpCustomizer() {
		// Must come before the two adapters below, since they are built from the table fields that
		// initComponents assigns.
		initComponents();
		
		queryExcelAdapter = new ExcelAdapter(queryParamTable);
		responseExcelAdapter = new ExcelAdapter(responseVariablesTable);
	}

	
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Every widget is instantiated first, then each is given its text, model and listener, and
        // finally the three tab panels and the outer panel get their GroupLayouts.
        httpMethodLabel = new javax.swing.JLabel();
        httpTypeCB = new javax.swing.JComboBox<String>();
        urlLabel = new javax.swing.JLabel();
        urlBrowseB = new javax.swing.JButton();
        urlTF = new javax.swing.JTextField();
        usernameLabel = new javax.swing.JLabel();
        userTF = new javax.swing.JTextField();
        passwordLabel = new javax.swing.JLabel();
        tabbedPane = new javax.swing.JTabbedPane();
        urlParamsPanel = new javax.swing.JPanel();
        addQueryParamButton = new javax.swing.JButton();
        removeQueryParamButton = new javax.swing.JButton();
        queryParamScrollPane = new javax.swing.JScrollPane();
        queryParamTable = new javax.swing.JTable();
        requestContentPanel = new javax.swing.JPanel();
        contentTypeLabel = new javax.swing.JLabel();
        contentTypeCB = new javax.swing.JComboBox<String>();
        postContentScrollPane = new javax.swing.JScrollPane();
        postContentTA = new javax.swing.JTextArea();
        insertPostVariableButton = new javax.swing.JButton();
        responseDataPanel = new javax.swing.JPanel();
        responseTypeLabel = new javax.swing.JLabel();
        responseTypeCB = new javax.swing.JComboBox<String>();
        responseVariablesScrollPane = new javax.swing.JScrollPane();
        responseVariablesTable = new javax.swing.JTable();
        addResponseVarButton = new javax.swing.JButton();
        removeResponseVarButton = new javax.swing.JButton();
        jsonNoteLabel = new javax.swing.JLabel();
        passTF = new javax.swing.JPasswordField();

        httpMethodLabel.setText("HTTP Method :");

        // The order of these four strings fixes the integer codes the bean stores, so inserting or
        // reordering an entry changes the meaning of saved values.
        httpTypeCB.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "GET", "POST", "PUT", "DELETE" }));
        httpTypeCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                httpTypeCBActionPerformed(evt);
            }
        });

        urlLabel.setText("URL :");

        urlBrowseB.setText("...");
        urlBrowseB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                urlBrowseBActionPerformed(evt);
            }
        });

        usernameLabel.setText("Username :");

        passwordLabel.setText("Password :");

        addQueryParamButton.setText("Add");
        addQueryParamButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addQueryParamButtonActionPerformed(evt);
            }
        });

        removeQueryParamButton.setText("Remove");
        removeQueryParamButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeQueryParamButtonActionPerformed(evt);
            }
        });

        // This four-column model is replaced in initializeCustomizer by a QueryParamTableModel, so
        // its headers and empty rows are seen only before that call.
        queryParamTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        queryParamScrollPane.setViewportView(queryParamTable);

        // The query table fills the panel width and grows vertically; the Add and Remove buttons
        // sit on one row beneath it, aligned on their baselines.
        javax.swing.GroupLayout urlParamsLayout = new javax.swing.GroupLayout(urlParamsPanel);
        urlParamsPanel.setLayout(urlParamsLayout);
        urlParamsLayout.setHorizontalGroup(
            urlParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(urlParamsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(addQueryParamButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeQueryParamButton)
                .addContainerGap(412, Short.MAX_VALUE))
            .addComponent(queryParamScrollPane, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        urlParamsLayout.setVerticalGroup(
            urlParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, urlParamsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(queryParamScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(urlParamsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(addQueryParamButton)
                    .addComponent(removeQueryParamButton))
                .addContainerGap())
        );

        tabbedPane.addTab("URL Parameters", urlParamsPanel);

        contentTypeLabel.setText("Content Type :");

        // A single entry, so JSON is the only content type offered.
        contentTypeCB.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "JSON" }));

        postContentTA.setColumns(20);
        postContentTA.setRows(5);
        postContentScrollPane.setViewportView(postContentTA);

        insertPostVariableButton.setText("Insert Variable");
        insertPostVariableButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertPostVariableButtonActionPerformed(evt);
            }
        });

        // The text area takes the panel width with a preferred 556 pixels, and a flexible gap
        // pushes the Insert Variable button to the trailing edge.
        javax.swing.GroupLayout requestContentLayout = new javax.swing.GroupLayout(requestContentPanel);
        requestContentPanel.setLayout(requestContentLayout);
        requestContentLayout.setHorizontalGroup(
            requestContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(requestContentLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(requestContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(postContentScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 556, Short.MAX_VALUE)
                    .addGroup(requestContentLayout.createSequentialGroup()
                        .addGroup(requestContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(requestContentLayout.createSequentialGroup()
                                .addComponent(contentTypeLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(contentTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, requestContentLayout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(insertPostVariableButton)))
                        .addContainerGap())))
        );
        requestContentLayout.setVerticalGroup(
            requestContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(requestContentLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(requestContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(contentTypeLabel)
                    .addComponent(contentTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(postContentScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(insertPostVariableButton)
                .addContainerGap())
        );

        // Added second, which makes it tab 1, the index httpTypeCBActionPerformed enables and
        // disables.
        tabbedPane.addTab("Request Content", requestContentPanel);

        responseTypeLabel.setText("Response Type :");

        responseTypeCB.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "JSON" }));

        // Replaced in initializeCustomizer by a ResponseVariableTableModel, like the query table's
        // model.
        responseVariablesTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        responseVariablesScrollPane.setViewportView(responseVariablesTable);

        addResponseVarButton.setText("Add");
        addResponseVarButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addResponseVarButtonActionPerformed(evt);
            }
        });

        removeResponseVarButton.setText("Remove");
        removeResponseVarButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeResponseVarButtonActionPerformed(evt);
            }
        });

        jsonNoteLabel.setText("NOTE: JSON path is case sensitive");

        javax.swing.GroupLayout responseDataLayout = new javax.swing.GroupLayout(responseDataPanel);
        responseDataPanel.setLayout(responseDataLayout);
        // The Response Type row ends with the note label pushed right by a flexible gap; the
        // variables table spans the full width below.
        responseDataLayout.setHorizontalGroup(
            responseDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(responseDataLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(responseDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(responseDataLayout.createSequentialGroup()
                        .addComponent(responseTypeLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(responseTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jsonNoteLabel))
                    .addGroup(responseDataLayout.createSequentialGroup()
                        .addComponent(addResponseVarButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeResponseVarButton)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
            .addComponent(responseVariablesScrollPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 556, Short.MAX_VALUE)
        );
        responseDataLayout.setVerticalGroup(
            responseDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(responseDataLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(responseDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(responseTypeLabel)
                    .addComponent(responseTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jsonNoteLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(responseVariablesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(responseDataLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(addResponseVarButton)
                    .addComponent(removeResponseVarButton))
                .addContainerGap())
        );

        tabbedPane.addTab("Response Data", responseDataPanel);

        // Labels share one left column and the fields a second column that stretches; the tabbed
        // pane spans the whole width under the four rows and takes the remaining height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(httpMethodLabel)
                    .addComponent(urlLabel)
                    .addComponent(usernameLabel)
                    .addComponent(passwordLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(urlTF)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(urlBrowseB))
                    .addComponent(userTF)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(httpTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(passTF))
                .addContainerGap())
            .addComponent(tabbedPane, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(httpMethodLabel)
                    .addComponent(httpTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(urlLabel)
                    .addComponent(urlBrowseB)
                    .addComponent(urlTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(usernameLabel)
                    .addComponent(userTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabbedPane))
        );
    }// </editor-fold>

	private void urlBrowseBActionPerformed(java.awt.event.ActionEvent evt) {
		// Passes this panel, the bean's design and the bean to the chooser; the chosen variable is
		// used only when the dialog returns OK_OPTION, and any other result leaves the URL
		// unchanged.
		DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), 2, getBean());
		if (chooser.showDialog() == JOptionPane.OK_OPTION) {
			// The new reference is appended at the end of the current text, not at the caret, and
			// the migration call receives the whole combined string rather than just the new
			// reference.
			urlTF.setText(
				IMessageWithVariables.migrateLegacyVariablesToHandlebars(urlTF.getText()
				+ IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()))
			);
		}
	}

	private void addQueryParamButtonActionPerformed(java.awt.event.ActionEvent evt) {
		queryTableModel.addRow();
	}

	private void removeQueryParamButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// All selected indices go to the model in one call; no row sorter is installed, so these
		// view indices equal model indices, and the guard skips the call when nothing is selected.
		int[] rows = queryParamTable.getSelectedRows();
		if (rows != null && rows.length > 0) {
			queryTableModel.removeRow(rows);
		}
	}

	private void insertPostVariableButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Same flow as urlBrowseBActionPerformed, except that the variable is appended to the end
		// of the request body.
		DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), 2, getBean());
		if (chooser.showDialog() == JOptionPane.OK_OPTION) {
			postContentTA.setText(
				IMessageWithVariables.migrateLegacyVariablesToHandlebars(postContentTA.getText()
				+ IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()))
			);
		}
	}

	private void addResponseVarButtonActionPerformed(java.awt.event.ActionEvent evt) {
		responseTableModel.addRow();
	}

	private void removeResponseVarButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Same guard as the query table: the model is asked to remove rows only when at least one
		// is selected.
		int[] rows = responseVariablesTable.getSelectedRows();
		if (rows != null && rows.length > 0) {
			responseTableModel.removeRow(rows);
		}
	}

	/**
	 * Example: choosing PUT gives index 2, so tab 1 becomes enabled; switching back to GET gives 0
	 * and disables it. A disabled tab keeps its text, so body text typed earlier is still saved by
	 * commitChanges.
	 */
	private void httpTypeCBActionPerformed(java.awt.event.ActionEvent evt) {
		// the request content tab is only enabled for methods other than GET
		tabbedPane.setEnabledAt(1, httpTypeCB.getSelectedIndex() != 0);
	}



	/**
	 * Copies every bean value into the widgets and replaces both table models; the table handlers
	 * and commitChanges rely on the models created here.
	 */
	protected void initializeCustomizer() {
		Http http = (Http)bean;
		
		// Selecting an item fires the combo's action listener, so the Request Content tab's
		// enabled state follows the loaded method. A stored method outside -1..3 makes
		// setSelectedIndex throw IllegalArgumentException.
		httpTypeCB.setSelectedIndex(http.getHttpMethod());
		// Text fields receive the bean's strings as stored; trimming happens only on commit.
		urlTF.setText(http.getUrl());
		userTF.setText(http.getUsername());
		passTF.setText(http.getPassword());
		postContentTA.setText(http.getPostContent());
		
		// Replacing the model rebuilds the table's columns, which is why the cell editor below is
		// attached after setModel rather than earlier.
		queryTableModel = new QueryParamTableModel(http.getQueryParameters());
		queryParamTable.setModel(queryTableModel);
		
		// Column 1 gets a variable-aware editor in append mode; the other columns keep the JTable
		// default editors.
		VariableTableCellEditor cellEditor = new VariableTableCellEditor(http.getDesign(), 0, bean, false);
		cellEditor.setAppendMode(true);
		queryParamTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
		// With this Swing client property, an edit still open in a cell is stopped when focus
		// moves elsewhere, so the typed value reaches the model before commitChanges reads it.
		queryParamTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// Unlike the query model, this one also receives the Http bean itself, and its columns are
		// likewise rebuilt by setModel before the editor below is attached.
		responseTableModel = new ResponseVariableTableModel(http, http.getResponseVariables());
		responseVariablesTable.setModel(responseTableModel);
		responseVariablesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// The response table's column 1 is edited through a combo offering these four type names
		// in this order.
		responseVariablesTable.getColumnModel().getColumn(1).setCellEditor(
				new ComboBoxCellEditor(
						new String[]{
							"Number",
							"String",
							"Number Array",
							"String Array"
						}));
	}
	
	
	/**
	 * Returns false and changes nothing when the URL is blank; otherwise writes every field back
	 * to the bean and returns true.
	 */
	public boolean commitChanges() {
		
		// Validation comes before any setter, so a rejected commit leaves the bean untouched; a
		// URL of three spaces trims to empty and is rejected, while text surrounded by spaces
		// passes and is stored trimmed.
		if (urlTF.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter a valid URL", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		Http http = (Http)bean;
		// Stores the combo position, not the label; for example DELETE is saved as 3.
		http.setHttpMethod(httpTypeCB.getSelectedIndex());
		http.setUrl(urlTF.getText().trim());
		http.setUsername(userTF.getText().trim());
		http.setPassword(passTF.getText().trim());
		// The list comes from the table model, so an edit still open in a cell reaches the bean
		// only once the focus-lost setting from initializeCustomizer has ended it.
		http.setQueryParameters(queryTableModel.getParameters());
		// The body is trimmed like the other fields and is saved even when GET is selected and its
		// tab is disabled.
		http.setPostContent(postContentTA.getText().trim());
		http.setResponseVariables(responseTableModel.getVariables());
		
		return true;
	}
}
