package com.elmelin.thaneupdater;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressBar extends JPanel
    implements ActionListener, PropertyChangeListener
{
    private JProgressBar m_progressBar;
    
    public ProgressBar()
    {
        super(new BorderLayout());

        m_progressBar = new JProgressBar(0, 100);

        m_progressBar.setValue(0);
        m_progressBar.setStringPainted(true);

        JPanel panel = new JPanel();
        panel.add(m_progressBar);

        add(panel, BorderLayout.PAGE_START);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    public void setMinimum(int iValue)
    {
        m_progressBar.setMinimum(iValue);
    }

    public void setMaximum(int iValue)
    {
        m_progressBar.setMaximum(iValue);
    }

    public void setString(String sValue)
    {
        m_progressBar.setString(sValue);
    }

    public void setValue(int iValue)
    {
        m_progressBar.setValue(iValue);
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    public static JComponent createAndShowGUI()
    {
        //Create and set up the window.
        JFrame frame = new JFrame("Thane");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);

        //Create and set up the content pane.
        JComponent newContentPane = new ProgressBar();
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        //Display the window.
        frame.pack();
        frame.setVisible(true);

        return newContentPane;
    }
}
