package com.elverel.sos.config;

import com.elverel.blobstorage.DirectoryBlobStorageService;
import com.elverel.blobstorage.IBlobStorageService;
import com.tableau.core.config.IAppConfig;
import com.tableau.siteisolation.CrossSiteQueryHandler;
import com.tableau.siteisolation.ICrossSiteQueryHandler;
import com.tableau.siteisolation.ISingleSiteQueryHandler;
import com.tableau.siteisolation.SingleSiteQueryHandler;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * The database the database providers keep items in: the connection from settings
 * (sos.db.url, sos.db.user, sos.db.password), the schema applied at start, the Hibernate session
 * factory over the entities of com.elverel.model.repository, their DAOs, and the transaction
 * manager that the woven @Transactional methods run under, the blob store behind
 * BlobStorageProvider, and the site query handlers of DbSosBlobProviderV2.
 */
@Configuration
@ComponentScan("com.elverel.model.repository")
public class SosDatabaseConfiguration {

    @Bean
    public DataSource sosDataSource(IAppConfig app) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(app.getString("sos.db.url"),
            app.getString("sos.db.user"), app.getString("sos.db.password"));
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(
            new ClassPathResource("db/sos-schema.sql"), new ClassPathResource("db/sos-site-schema.sql"));
        DatabasePopulatorUtils.execute(populator, dataSource);
        return dataSource;
    }

    @Bean
    public LocalSessionFactoryBean sosSessionFactory(DataSource sosDataSource) {
        LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
        factory.setDataSource(sosDataSource);
        factory.setPackagesToScan("com.elverel.model.repository");
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        factory.setHibernateProperties(properties);
        return factory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sosSessionFactory) {
        HibernateTransactionManager manager = new HibernateTransactionManager(sosSessionFactory);
        // The @Transactional methods are woven by ajc, so the aspect needs the manager by hand.
        AnnotationTransactionAspect.aspectOf().setTransactionManager(manager);
        return manager;
    }

    @Bean
    public IBlobStorageService blobStorageService(IAppConfig app) {
        return new DirectoryBlobStorageService(app);
    }

    @Bean
    public ISingleSiteQueryHandler singleSiteQueryHandler() {
        return new SingleSiteQueryHandler();
    }

    @Bean
    public ICrossSiteQueryHandler crossSiteQueryHandler() {
        return new CrossSiteQueryHandler();
    }
}
