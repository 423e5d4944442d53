/*
 * Holds a fixed table of int identifiers for strings, with one public static final field per name
 * that other code reads by field name. Most values are compile-time constants, so reading them
 * never triggers class initialization. Four are instead set in a static initializer. The class has
 * no instances and no behavior beyond these values.
 */
package com.yalantis.ucrop;

public final class R$string {
   /**
    * Values in this group rise by one per name in declaration order, e.g.
    * abc_action_bar_home_description is 2131820545 and the next is 2131820546.
    */
   public static final int abc_action_bar_home_description = 2131820545;
   public static final int abc_action_bar_up_description = 2131820546;
   public static final int abc_action_menu_overflow_description = 2131820547;
   public static final int abc_action_mode_done = 2131820548;
   public static final int abc_activity_chooser_view_see_all = 2131820549;
   public static final int abc_activitychooserview_choose_application = 2131820550;
   public static final int abc_capital_off = 2131820551;
   public static final int abc_capital_on = 2131820552;
   public static final int abc_menu_alt_shortcut_label = 2131820553;
   public static final int abc_menu_ctrl_shortcut_label = 2131820554;
   public static final int abc_menu_delete_shortcut_label = 2131820555;
   public static final int abc_menu_enter_shortcut_label = 2131820556;
   public static final int abc_menu_function_shortcut_label = 2131820557;
   public static final int abc_menu_meta_shortcut_label = 2131820558;
   public static final int abc_menu_shift_shortcut_label = 2131820559;
   public static final int abc_menu_space_shortcut_label = 2131820560;
   public static final int abc_menu_sym_shortcut_label = 2131820561;
   public static final int abc_prepend_shortcut_label = 2131820562;
   public static final int abc_search_hint = 2131820563;
   public static final int abc_searchview_description_clear = 2131820564;
   public static final int abc_searchview_description_query = 2131820565;
   public static final int abc_searchview_description_search = 2131820566;
   public static final int abc_searchview_description_submit = 2131820567;
   public static final int abc_searchview_description_voice = 2131820568;
   public static final int abc_shareactionprovider_share_with = 2131820569;
   public static final int abc_shareactionprovider_share_with_application = 2131820570;
   public static final int abc_toolbar_collapse_description = 2131820571;
   /**
    * Values jump from here on, so the identifiers do not form one contiguous range.
    */
   public static final int search_menu_title = 2131821243;
   public static final int status_bar_notification_info_overflow = 2131821252;
   public static final int ucrop_crop = 2131821268;
   public static final int ucrop_menu_crop = 2131821272;
   public static final int ucrop_rotate = 2131821274;
   public static final int ucrop_scale = 2131821275;
   /**
    * These are blank finals, and each must be assigned exactly once in the static block or the
    * class would not compile.
    */
   public static final int ucrop_error_input_data_is_absent;
   public static final int ucrop_label_edit_photo;
   public static final int ucrop_label_original;
   public static final int ucrop_mutate_exception_hint;

   // Assigned at class initialization, so these are not compile-time constants
   static {
      // These values fill the gaps between ucrop_crop and ucrop_menu_crop. For example, 2131821269
      // to 2131821271 follow 2131821268.
      ucrop_error_input_data_is_absent = 2131821269;
      ucrop_label_edit_photo = 2131821270;
      ucrop_label_original = 2131821271;
      ucrop_mutate_exception_hint = 2131821273;
   }

   /**
    * The private constructor keeps the class from being instantiated.
    */
   private R$string() {
   }
}
