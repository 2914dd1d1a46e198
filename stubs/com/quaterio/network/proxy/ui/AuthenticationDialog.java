// Stand-in for the maker's proxy library (com.quaterio.network.proxy), which no registry serves.
package com.quaterio.network.proxy.ui;

import com.quaterio.network.proxy.ProxyManager;

import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the user name and password of the proxy; OK hands them to the ProxyManager.
 */
public class AuthenticationDialog extends Dialog {

	private final URL url;
	private Text usernameText;
	private Text passwordText;

	public AuthenticationDialog(Shell parentShell, URL url) {
		super(parentShell);
		this.url = url;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Proxy authentication");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label message = new Label(area, SWT.WRAP);
		message.setText("The proxy requires authentication for " + url);
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText("User name:");
		usernameText = new Text(area, SWT.BORDER);
		usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText("Password:");
		passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		ProxyManager.INSTANCE.setCredentials(usernameText.getText(), passwordText.getText());
		super.okPressed();
	}
}
