package com.cydero.remot.wifi.vlc.model;

import java.util.ArrayList;

/** The entries of one folder listed by VLC's HTTP interface. */
public class Directory extends ArrayList<File> {
}
