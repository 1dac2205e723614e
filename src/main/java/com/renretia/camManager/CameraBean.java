/*
 * A plain holder with one field per column of the camera table, copied in by CameraDao.queryAll
 * and out by CameraDao.values. It keeps no rules of its own: every setter takes any value,
 * including null strings, and checkBattery is its only derived answer. id is the table's
 * AUTOINCREMENT key and devID its UNIQUE key, so which of the two is filled decides how the DAO
 * finds the row.
 */
package com.renretia.camManager;

/**
 * A camera as it is stored in the cameras table and reported by a LAN search.
 */
public class CameraBean {

    /**
     * Stays 0 until CameraDao.insert or queryAll sets it. After an insert that failed it is -1.
     */
    private int id;
    /**
     * Must be non-null and unique in the table. CameraDao.update and isExist find rows by this
     * value, not by id.
     */
    private String devID;
    private String devName;
    private String devIP;
    private int port;
    private String username;
    /**
     * Saved and read back exactly as set, in the password column.
     */
    private String password;
    private String devMac;
    private int deviceType;
    private String sys_ver;
    private int sdstatus;
    private int sdtotal;
    private int sdfree;
    private int battery;
    private int timeLine;
    private int ircut;
    private int smartConnect;

    /**
     * Only a camera whose status reply carried a battery (device type 7) reports one.
     */
    public boolean checkBattery() {
        // Depends only on deviceType. For any other type it returns false, whatever value the
        // battery field holds.
        return deviceType == 7;
    }

    /**
     * The getters and setters below map one to one to the columns, named in CameraDao.values.
     */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getDevID() { return devID; }
    public void setDevID(String devID) { this.devID = devID; }
    public String getDevName() { return devName; }
    public void setDevName(String devName) { this.devName = devName; }
    public String getDevIP() { return devIP; }
    public void setDevIP(String devIP) { this.devIP = devIP; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getDevMac() { return devMac; }
    public void setDevMac(String devMac) { this.devMac = devMac; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public String getSys_ver() { return sys_ver; }
    public void setSys_ver(String sys_ver) { this.sys_ver = sys_ver; }
    public int getSdstatus() { return sdstatus; }
    public void setSdstatus(int sdstatus) { this.sdstatus = sdstatus; }
    public int getSdtotal() { return sdtotal; }
    public void setSdtotal(int sdtotal) { this.sdtotal = sdtotal; }
    public int getSdfree() { return sdfree; }
    public void setSdfree(int sdfree) { this.sdfree = sdfree; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }
    public int getTimeLine() { return timeLine; }
    public void setTimeLine(int timeLine) { this.timeLine = timeLine; }
    public int getIrcut() { return ircut; }
    public void setIrcut(int ircut) { this.ircut = ircut; }
    public int getSmartConnect() { return smartConnect; }
    public void setSmartConnect(int smartConnect) { this.smartConnect = smartConnect; }
}
