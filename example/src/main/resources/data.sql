-- The administrator: login id admin, password admin123
insert into users (login_id, password, name, role, enabled, created_by, created_at)
values ('admin', '$2a$10$w7mb/WVwKclnaUr7MI7V0uIbt4BW16PA9eK1fgj/XaFTQYhBTf5ba', 'Administrator', 'ADMIN', true, 'system', current_timestamp);
