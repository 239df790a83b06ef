/*
 * Holds one user entry as a JAXB-bound USER element whose six properties all map to XML attributes
 * through the annotated getters. It is also Serializable, so instances can travel as plain Java
 * objects. Equality and hashing use only name, workstation and start time, so two copies of one
 * session that differ in license count, linger time or borrowed flag compare equal.
 */
package project.unifiedXml;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "USER")
public class User implements Serializable{

    private static final long serialVersionUID = -4671236274290920031L;
    String name;
    String workstation;
    long startTimeUtc;
    int numberOfLics;
    int lingerTime;
    boolean borrowed;

    /**
     * With no explicit name the attribute takes the JAXB default derived from the property; the
     * snake_case attributes below are named explicitly.
     */
    @XmlAttribute()
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute()
    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    @XmlAttribute(name = "start_time_utc")
    public long getStartTimeUtc() {
        return startTimeUtc;
    }

    public void setStartTimeUtc(long startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    @XmlAttribute(name = "number_of_lics")
    public int getNumberOfLics() {
        return numberOfLics;
    }

    public void setNumberOfLics(int numberOfLics) {
        this.numberOfLics = numberOfLics;
    }

    @XmlAttribute(name = "linger_time")
    public int getLingerTime() {
        return lingerTime;
    }

    public void setLingerTime(int lingerTime) {
        this.lingerTime = lingerTime;
    }

    @XmlAttribute()
    public boolean isBorrowed() {
        return borrowed;
    }

    public void setBorrowed(boolean borrowed) {
        this.borrowed = borrowed;
    }

    @Override
    public String toString() {
        return "User{" +
                "name='" + name + '\'' +
                ", workstation='" + workstation + '\'' +
                ", startTimeUtc=" + startTimeUtc +
                ", numberOfLics=" + numberOfLics +
                ", lingerTime=" + lingerTime +
                ", borrowed=" + borrowed +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        // Only these three fields decide equality; numberOfLics, lingerTime and borrowed are
        // ignored, and hashCode must keep using the same three so that equal users hash alike.
        if (startTimeUtc != user.startTimeUtc) return false;
        if (!Objects.equals(name, user.name)) return false;
        return Objects.equals(workstation, user.workstation);

    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(name);
        result = 31 * result + Objects.hashCode(workstation);
        // Folds the 64-bit start time into an int by XOR of its high and low halves, the same mix
        // Long.hashCode uses.
        result = 31 * result + (int) (startTimeUtc ^ (startTimeUtc >>> 32));
        return result;
    }
}
