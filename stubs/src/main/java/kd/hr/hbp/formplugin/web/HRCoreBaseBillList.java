// Stand-in for the HR platform's bill list plug-in base.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRCoreBaseBillList extends AbstractListPlugin {
}
