package com.calsanor.calsanor;

/**
 * XML resource IDs, including the backup, data-extraction, file-path and network-security
 * configurations that the platform reads by reference.
 */
public final class R$xml {
    public static int backup_rules = 2131951616;
    public static int calc_app_widget_info = 2131951617;
    public static int data_extraction_rules = 2131951618;
    public static int file_paths = 2131951619;
    public static int main_split_config = 2131951621;
    public static int network_security_config = 2131951622;
    public R$xml() {
    }
}
