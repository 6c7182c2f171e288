package com.cydero.remot.wifi.roku.control; public class FetchImageAction {}
