/*
 * Hands JasperReports an extension registry that offers the report chart theme.
 */
package de.selnenia.ewms.gui.report.jasper;

import net.sf.jasperreports.charts.ChartThemeBundle;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

/**
 * Registers {@link JRJFreeChartTheme} with JasperReports (named in jasperreports_extension.properties).
 */
public class JRJFreeChartThemeRegistryFactory implements ExtensionsRegistryFactory {

  /**
   * Each call returns a registry holding a new JRJFreeChartTheme as its ChartThemeBundle, whatever
   * registry id and properties are passed.
   */
  @Override public ExtensionsRegistry createRegistry(final String registryId, final JRPropertiesMap properties) {
    return new SingletonExtensionRegistry<>(ChartThemeBundle.class, new JRJFreeChartTheme());
  }
}
