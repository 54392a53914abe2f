package com.zalderen.pmes.types.connectors;

/**
 * A VM of the cloud provider: its id and address, its size (memory and disk in GB), arch, image
 * and price, and its state in the static pool.
 */
public class VM {

    public enum VMStatus {
        IDLE, RESERVED
    }

    private String id;
    private String IP;
    private Integer cores;
    private Float memory;
    private Float disk;
    private String arch;
    private String image;
    private Float price;
    private VMStatus status;

    public VM(Integer cores, Float memory, Float disk, String arch, String image, Float price) {
        this.cores = cores;
        this.memory = memory;
        this.disk = disk;
        this.arch = arch;
        this.image = image;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

    public Integer getCores() {
        return cores;
    }

    public Float getMemory() {
        return memory;
    }

    public Float getDisk() {
        return disk;
    }

    public String getArch() {
        return arch;
    }

    public String getImage() {
        return image;
    }

    public Float getPrice() {
        return price;
    }

    public VMStatus getStatus() {
        return status;
    }

    public void setStatus(VMStatus status) {
        this.status = status;
    }
}
