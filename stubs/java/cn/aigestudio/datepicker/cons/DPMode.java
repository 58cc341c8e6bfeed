// Stand-in for the cn.aigestudio.datepicker library's DPMode (not served by any registry):
// SINGLE lets a tap pick one day.
package cn.aigestudio.datepicker.cons;

public enum DPMode {
    SINGLE
}
