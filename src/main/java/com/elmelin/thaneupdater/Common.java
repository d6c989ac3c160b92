/*
 * Echoes a message to standard output and shows it in a modal dialog.
 */
package com.elmelin.thaneupdater;

import javax.swing.JOptionPane;

public class Common
{
    public static void ShowMessage(String sMsg)
    {
        System.out.println(sMsg);

        JOptionPane.showMessageDialog(null, sMsg);
    }              
}
