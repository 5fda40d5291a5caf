package wm.administrator.resources;

/** Resource bundle for wmAdministrator.
  */
public class WmAdminBundle_en extends WmAdminBundle
{
}
