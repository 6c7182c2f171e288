/*
 * Holds connection details for an IR blaster, kept inside a remote's configuration JSON, which
 * fromJson reads and toJson writes back. The matching blaster is looked up from the config id on
 * first use and cached.
 */
package com.cydero.remot.pojo;

import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.json.JSONObject;

public class RemoteIrConfig extends RemoteConfig implements  Serializable{


    private String name;
    private String mac;
    private int last_known_port;
    private String last_known_ip;
    private String extra;

    @JsonIgnore
    private IRCommunication ir_blaster;
    /**
     * Always returns a config object. Fields are filled key by key, so a parse failure or an
     * unknown type name stops at that point and leaves the remaining fields unset, with the error
     * only printed. The port key feeds last_known_port.
     */
    public static RemoteIrConfig fromJson(String data) {
        RemoteIrConfig config = new RemoteIrConfig();
        try {

            JSONObject obj = new JSONObject(data);

            if (obj.has("type")) {
                String type = obj.getString("type");
                Type tp = Type.valueOf(type);
                if (tp != null)
                    config.setType(tp);
            }
            if (obj.has("name"))
                config.setName(obj.getString("name"));
            if (obj.has("mac"))
                config.setMac(obj.getString("mac"));

            if (obj.has("last_known_ip"))
                config.setLast_known_ip(obj.getString("last_known_ip"));
            if (obj.has("extra"))
                config.setExtra(obj.getString("extra"));
            if (obj.has("id"))
                config.setId(obj.getString("id"));
            if (obj.has("port"))
                config.setLast_known_port(obj.getInt("port"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Writes every field, using the port key for last_known_port to match fromJson; org.json drops
     * keys whose value is null, so unset strings are simply absent from the output.
     */
    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", getType().name());
            obj.put("name", getName());
            obj.put("id", getId());
            obj.put("extra", getExtra());
            obj.put("last_known_ip", getLast_known_ip());
            obj.put("port", getLast_known_port());
            obj.put("mac", getMac());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac_address) {
        this.mac = mac_address;
    }

    public int getLast_known_port() {
        return last_known_port;
    }

    public void setLast_known_port(int last_known_port) {
        this.last_known_port = last_known_port;
    }

    public String getLast_known_ip() {
        return last_known_ip;
    }

    public void setLast_known_ip(String last_known_ip) {
        this.last_known_ip = last_known_ip;
    }

    public String getExtra() {
        return extra;
    }
    public void setExtra(String value){
        this.extra = value;

    }

    /**
     * Looks the blaster up by the config id once and caches it; setIr_blaster can replace the
     * cached one.
     */
    @JsonIgnore
    public IRCommunication getIr_blaster() {
        if(ir_blaster == null )
            ir_blaster = IRFactory.getBlaster(getId());
        return ir_blaster;
    }

    @JsonIgnore
    public void setIr_blaster(IRCommunication ir_blaster) {
        this.ir_blaster = ir_blaster;
    }
}
